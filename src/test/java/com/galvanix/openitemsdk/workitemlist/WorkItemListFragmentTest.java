/*
 * Robolectric tests for WorkItemListFragment, loading work items from BackendServer, a local HTTP
 * server started on port 0 whose URL becomes OpenItemData's base URL. open() adds the fragment to
 * a new AppCompatActivity and finds its RecyclerView. waitUntil pumps the main looper and then
 * lays the list out at 480 by 1600, so rows exist for subjects(), row() and tap(). The tests cover
 * the parent and child navigation under ParentWorkItemEnforceSequence, the fallback to the cached
 * config when the server is down, and the messages for bad template setups.
 */
package com.galvanix.openitemsdk.workitemlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.galvanix.openitemsdk.OpenItemSDK;
import com.galvanix.openitemsdk.R;
import com.galvanix.openitemsdk.config.OpenItemData;
import com.galvanix.openitemsdk.helpers.onBackPressedListener;

import backend.BackendServer;
import backend.Json;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class WorkItemListFragmentTest {

    private BackendServer server;
    private WorkItemListFragment fragment;
    private RecyclerView list;

    @Before
    public void startServer() throws Exception {
        server = BackendServer.start(0);
        OpenItemSDK.init(RuntimeEnvironment.getApplication());
        // Set before any fragment is opened, since the fragment loads as soon as it starts.
        OpenItemData.getInstance().setBaseUrl(server.getBaseUrl());
        // The sequence is enforced unless a test stores other config.
        OpenItemData.getInstance().setContactByDeviceTokenResult(new JSONObject().put("ParentWorkItemEnforceSequence", true));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void open() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        fragment = new WorkItemListFragment();
        // commitNow creates the fragment's view at once, so the RecyclerView can be looked up on
        // the next line.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        list = fragment.getView().findViewById(R.id.rv_work_items);
    }

    /**
     * Returns after 10 s without failing; the caller's assertions then report what went wrong. An
     * interrupt returns at once, skipping the layout.
     */
    private void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        // A RecyclerView creates row views only during layout; without this, getChildCount is 0
        // and findViewByPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
    }

    private List<String> subjects() {
        List<String> subjects = new ArrayList<>();
        // Reads only the attached rows, in screen order, which is every item as long as all fit in
        // the 1600-pixel height.
        for (int i = 0; i < list.getChildCount(); i++)
            subjects.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_subject)).getText().toString());
        return subjects;
    }

    private List<WorkItemListItem> items() {
        // The adapter's own list, so the tests hold the same item objects the fragment marks as
        // completed.
        return ((WorkItemListArrayItemAdapter) list.getAdapter()).workItemArray;
    }

    private View row(int position) {
        return list.getLayoutManager().findViewByPosition(position);
    }

    /** Taps the row as a finger would; the next tap comes 100 ms later, as a quick user's does. */
    private void tap(int position) {
        View row = row(position);
        // The row's centre, in the list's coordinates.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // The up event is at t+50, and 150 ms pass before the next tap, so the 100 ms gap lets the
        // click run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        // An always-true condition just idles the looper and lays the list out again after the
        // tap.
        waitUntil(() -> true);
    }

    private String message() {
        TextView message = fragment.getView().findViewById(R.id.tv_work_items_message);
        return message.getVisibility() == View.VISIBLE ? message.getText().toString() : "";
    }

    @Test
    public void listsTheServersItemsAndDoesChildItemsInSequence() throws Exception {
        open();
        waitUntil(() -> list.getAdapter().getItemCount() == 2);
        assertEquals(Arrays.asList("Gate round", "Clubhouse"), subjects());
        // Only the first top-level item has children, so only its row shows the disclosure arrow.
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.iv_disclosure).getVisibility());
        assertEquals(View.INVISIBLE, row(1).findViewById(R.id.iv_disclosure).getVisibility());

        tap(0);
        assertEquals(Arrays.asList("Main gate", "Side gate"), subjects());
        TextView sideTick = row(1).findViewById(R.id.tv_value_tick);
        assertEquals(View.VISIBLE, sideTick.getVisibility());

        // Kept before tapping, because the adapter's list is replaced when the view changes.
        WorkItemListItem side = items().get(1);
        tap(1);
        // The side gate is the second child, so under the enforced sequence its tap does not
        // complete it.
        assertFalse("the side gate waits for the main gate", side.completed);

        // back out and in again, then straight on to the main gate where the round was tapped
        fragment.onBackPressedEvent();
        waitUntil(() -> true);
        // Re-enters the round; the following tap on the first child completes the main gate and
        // makes it the current work item.
        tap(0);
        WorkItemListItem main = items().get(0);
        tap(0);
        assertTrue(main.completed);
        assertSame(main, OpenItemData.getInstance().currentWorkItem.workItemListItem);
        tap(1);
        assertTrue(side.completed);
        // The completed first row's tick is disabled so it cannot be done again.
        assertFalse(((TextView) row(0).findViewById(R.id.tv_value_tick)).isEnabled());

        // From a child list, back is handled by the fragment, which returns to the top level
        // instead of letting the activity close.
        assertEquals(onBackPressedListener.enumOnBackPressedResult.DoNotExecuteBack, fragment.onBackPressedEvent());
        waitUntil(() -> true);
        assertEquals(Arrays.asList("Gate round", "Clubhouse"), subjects());

        // without the enforced sequence any child may be done first
        OpenItemData.getInstance().setContactByDeviceTokenResult(new JSONObject().put("ParentWorkItemEnforceSequence", false));
        // A new activity and fragment, so the new config is read from the start.
        open();
        waitUntil(() -> list.getAdapter().getItemCount() == 2);
        tap(0);
        tap(1);
        // The second child becomes the current item even though the first was never done.
        assertSame(items().get(1), OpenItemData.getInstance().currentWorkItem.workItemListItem);
    }

    @Test
    public void fallsBackToTheCachedConfigWhenOffline() throws Exception {
        // One template with one item named "Cached patrol"; with the server stopped, the load can
        // only draw on this stored config.
        JSONObject cached = new JSONObject().put("WorkItemTemplates", new JSONArray().put(new JSONObject()
                .put("WorkItemTemplateItems", new JSONArray().put(new JSONObject().put("Name", "Cached patrol")))));
        OpenItemData.getInstance().setContactByDeviceTokenResult(cached);
        server.stop();

        open();
        waitUntil(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(Arrays.asList("Cached patrol"), subjects());
    }

    @Test
    public void templateSetupErrorsAreShown() {
        // No templates gives ERR-A; one template without items gives ERR-B; two templates give the
        // "Incorrect Work Item Template Setup" message.
        server.workItems.setTemplates(new ArrayList<>());
        open();
        waitUntil(() -> !message().isEmpty());
        assertEquals("You have no Linked Work Items (ERR-A).", message());

        server.workItems.setTemplates(Arrays.asList(Json.obj("WorkItemTemplateItems", new ArrayList<>())));
        // Reloads from the server without reopening the fragment, so the new templates take
        // effect.
        fragment.loadWorkItems(true);
        waitUntil(() -> message().contains("ERR-B"));
        assertEquals("You have no Linked Work Items (ERR-B).", message());

        server.workItems.setTemplates(Arrays.asList(Json.obj("WorkItemTemplateItems", new ArrayList<>()),
                Json.obj("WorkItemTemplateItems", new ArrayList<>())));
        fragment.loadWorkItems(true);
        waitUntil(() -> message().startsWith("Incorrect"));
        assertTrue(message().startsWith("Incorrect Work Item Template Setup"));
    }
}
