/*
 * Loads the work item templates through the repository, shows them in a RecyclerView and steps
 * into nested children in place instead of opening new screens. mItems holds the top-level list
 * and is also copied into the shared OpenItemData cache. mParent records whose children are on
 * screen, and is null at top level. Row taps reach onItemClicked, which either descends or makes
 * the tapped leaf the shared current work item. onBackPressedEvent climbs one level through the
 * parent links before leaving back to the host, and subscriptions are cleared when the view is
 * destroyed.
 */
package com.galvanix.openitemsdk.workitemlist;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvanix.openitemsdk.R;
import com.galvanix.openitemsdk.config.OpenItemData;
import com.galvanix.openitemsdk.helpers.onBackPressedListener;
import com.galvanix.openitemsdk.workitemlist.api.IWorkItemListRepository;
import com.galvanix.openitemsdk.workitemlist.api.WorkItemListRepository;
import com.galvanix.openitemsdk.workitemlist.api.request_workitem_templates.WorkItemTemplatesResult;

import java.util.ArrayList;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;

/**
 * The guard's work items: the templates' items from the server (the cached config when offline).
 * An item with children opens them in sequence; a child becomes the current work item, when the
 * sequence is enforced only an enabled one.
 */
public class WorkItemListFragment extends Fragment implements onBackPressedListener {

    private static final String TAG = "WorkItemListFragment";

    /**
     * Each load asks this repository for a request object, then asks that request for the
     * templates.
     */
    private final IWorkItemListRepository mRepository = new WorkItemListRepository();
    /**
     * Holds every load subscription so onDestroyView can drop them and no result reaches views
     * that are gone.
     */
    private final CompositeDisposable mDisposables = new CompositeDisposable();
    /**
     * Top-level items of the last load that carried templates; back navigation returns to this
     * list once mParent becomes null.
     */
    private final ArrayList<WorkItemListItem> mItems = new ArrayList<>();
    private WorkItemListArrayItemAdapter mAdapter;
    private TextView mMessage;
    /**
     * Item whose children are on screen; null means the top level is shown.
     */
    private WorkItemListItem mParent;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.workitemlist_fragment, container, false);
        mMessage = view.findViewById(R.id.tv_work_items_message);
        RecyclerView recyclerView = view.findViewById(R.id.rv_work_items);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Starts empty; showResult fills it once the first load completes.
        mAdapter = new WorkItemListArrayItemAdapter(new ArrayList<>());
        recyclerView.setAdapter(mAdapter);
        GestureDetector tap = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true here makes the detector report true for the up event of a tap,
                // which is when a row counts as clicked.
                return true;
            }
        });
        // Every tap counts, so a quick tap on the next row is not taken as a double tap.
        tap.setOnDoubleTapListener(null);
        recyclerView.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                // Only taps over a row count, and returning false lets the RecyclerView keep its
                // own scrolling and touch handling.
                View child = rv.findChildViewUnder(e.getX(), e.getY());
                if (child != null && tap.onTouchEvent(e))
                    onItemClicked(mAdapter.workItemArray.get(rv.getChildAdapterPosition(child)));
                return false;
            }
        });
        // Each new view starts with a forced refresh.
        loadWorkItems(true);
        return view;
    }

    /**
     * forceRefresh is passed both to the repository and to the request it returns; results and
     * errors are observed on the main thread because both handlers touch views.
     */
    public void loadWorkItems(boolean forceRefresh) {
        mDisposables.add(mRepository.getWorkItemTemplates(forceRefresh)
                .flatMap(request -> request.getWorkItemTemplates(forceRefresh))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showResult, this::showError));
    }

    private void showResult(WorkItemTemplatesResult result) {
        // A result may carry templates, an exception or both; templates replace the list and reset
        // navigation to the top level, while a null list keeps what is shown.
        if (result.getTemplates() != null) {
            mItems.clear();
            mItems.addAll(result.getTemplates());
            // The cache gets its own copy, so later clears of mItems leave it intact.
            OpenItemData.getInstance().workItemListItemsCache = new ArrayList<>(mItems);
            mParent = null;
            mAdapter.swap(mItems);
        }
        // An exception shows its message even when templates arrived; otherwise a message left
        // from an earlier failure is hidden.
        if (result.getException() != null) {
            WorkItemModule.debug(TAG, "(showResult)", "Exception: " + result.getException());
            showMessage(result.getException().getMessage());
        } else {
            mMessage.setVisibility(View.GONE);
        }
    }

    /**
     * A stream failure keeps the current list and only shows the message.
     */
    private void showError(Throwable throwable) {
        WorkItemModule.debug(TAG, "(showError)", "Exception: " + throwable);
        showMessage(throwable.getMessage());
    }

    private void showMessage(String message) {
        mMessage.setText(message);
        mMessage.setVisibility(View.VISIBLE);
    }

    /**
     * An item with children is entered by showing a copy of its children. A leaf becomes the
     * current work item unless the sequence is enforced and it is disabled or already complete.
     * Example with enforcement on and children A, B, C where only A is complete: tapping C is
     * ignored because B is not done, tapping B selects it, and tapping A is ignored because it is
     * complete.
     */
    void onItemClicked(WorkItemListItem item) {
        if (!item.getChildren().isEmpty()) {
            mParent = item;
            mAdapter.swap(new ArrayList<>(item.getChildren()));
        } else if (!(OpenItemData.getInstance().parentWorkItemEnforceSequence()
                && (WorkItemWizardHelper.shouldDisable(item) || WorkItemWizardHelper.isChildComplete(item)))) {
            OpenItemData.getInstance().currentWorkItem = new WorkItem(item);
            // Marking it completed on selection is what lets the next sibling pass shouldDisable;
            // notifyDataSetChanged rebinds every row.
            item.completed = true;
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public enumOnBackPressedResult onBackPressedEvent() {
        if (mParent == null)
            return enumOnBackPressedResult.ExecuteBackWithPrompt;
        mParent = mParent.parent;
        mAdapter.swap(mParent == null ? mItems : new ArrayList<>(mParent.getChildren()));
        return enumOnBackPressedResult.DoNotExecuteBack;
    }

    @Override
    public void onDestroyView() {
        // clear rather than dispose keeps the container usable, so a recreated view can add new
        // subscriptions.
        mDisposables.clear();
        super.onDestroyView();
    }
}
