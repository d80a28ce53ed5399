/*
 * Stand-in for io.realm.RealmRecyclerViewAdapter (Realm's android-adapters): a RecyclerView
 * adapter over an OrderedRealmCollection of the in-memory Realm stand-in. With autoUpdate it
 * listens to the collection while attached to a RecyclerView and redraws after every commit.
 */
package io.realm;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Listens only to RealmResults; Realm's adapter also listens to a RealmList and throws on other
 * collections, while here those just never redraw.
 */
public abstract class RealmRecyclerViewAdapter<T extends RealmModel, S extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<S> {

    private final boolean hasAutoUpdates;
    private final RealmChangeListener<RealmResults<T>> listener;
    private OrderedRealmCollection<T> adapterData;
    private int attached;

    public RealmRecyclerViewAdapter(OrderedRealmCollection<T> data, boolean autoUpdate) {
        this.adapterData = data;
        this.hasAutoUpdates = autoUpdate;
        // Redraws every row on each commit, where Realm's adapter reports fine-grained ranges.
        this.listener = hasAutoUpdates ? results -> notifyDataSetChanged() : null;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        if (attached++ == 0 && hasAutoUpdates && isDataValid())
            addListener(adapterData);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        if (--attached == 0 && hasAutoUpdates && isDataValid())
            removeListener(adapterData);
    }

    @Override
    public int getItemCount() {
        return isDataValid() ? adapterData.size() : 0;
    }

    public T getItem(int index) {
        return isDataValid() && index >= 0 && index < adapterData.size() ? adapterData.get(index) : null;
    }

    public void updateData(OrderedRealmCollection<T> data) {
        if (hasAutoUpdates && attached > 0) {
            if (isDataValid())
                removeListener(adapterData);
            if (data != null)
                addListener(data);
        }
        this.adapterData = data;
        notifyDataSetChanged();
    }

    @SuppressWarnings("unchecked")
    private void addListener(OrderedRealmCollection<T> data) {
        if (data instanceof RealmResults)
            ((RealmResults<T>) data).addChangeListener(listener);
    }

    @SuppressWarnings("unchecked")
    private void removeListener(OrderedRealmCollection<T> data) {
        if (data instanceof RealmResults)
            ((RealmResults<T>) data).removeChangeListener(listener);
    }

    private boolean isDataValid() {
        return adapterData != null;
    }
}
