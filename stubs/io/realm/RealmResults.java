/*
 * Stand-in for io.realm.RealmResults (Realm Java): a LIVE result of a query on the in-memory Realm
 * stand-in. Every read re-runs the query when the store changed, so objects inserted later show
 * up; change listeners are called on the main thread after each commit.
 */
package io.realm;

import java.util.AbstractList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

public class RealmResults<E> extends AbstractList<E> implements OrderedRealmCollection<E> {

    private final Class<E> mClass;
    private final Predicate<Object> mWhere;
    private final Comparator<Object> mOrder;
    private final List<RealmChangeListener<RealmResults<E>>> mListeners = new CopyOnWriteArrayList<>();
    private List<E> mRows;
    private long mVersion = -1;

    RealmResults(Class<E> clazz, Predicate<Object> where, Comparator<Object> order) {
        mClass = clazz;
        mWhere = where;
        mOrder = order;
    }

    private synchronized List<E> rows() {
        long version = Realm.STORE.version();
        if (mRows == null || version != mVersion) {
            List<E> rows = Realm.STORE.select(mClass, mWhere);
            if (mOrder != null)
                rows.sort(mOrder);
            mRows = rows;
            mVersion = version;
        }
        return mRows;
    }

    @Override
    public E get(int location) {
        return rows().get(location);
    }

    @Override
    public int size() {
        return rows().size();
    }

    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        mListeners.add(listener);
        Realm.STORE.observe(this, true);
    }

    public void removeChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        mListeners.remove(listener);
        if (mListeners.isEmpty())
            Realm.STORE.observe(this, false);
    }

    void notifyListeners() {
        for (RealmChangeListener<RealmResults<E>> listener : mListeners)
            listener.onChange(this);
    }
}
