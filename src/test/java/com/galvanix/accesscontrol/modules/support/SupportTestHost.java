/*
 * Before each test, starts a BackendServer and signs AppData in as the server's resident contact.
 * It also initialises the SDK and storage, and refills the default Realm with the server's lookup
 * items. Subclasses call openTab or startActivity to build an activity through an
 * ActivityController. They then use tapRow, pick, dialog and waitFor to act on views and run the
 * main looper. After each test, the last controller is torn down before the server is stopped.
 */
package com.galvanix.accesscontrol.modules.support;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.galvanix.accesscontrol.R;
import com.galvanix.accesscontrol.config.AppData;
import com.galvanix.openitemsdk.OpenItemSDK;
import com.galvanix.openitemsdk.helpers.communication.LookupItemContract;
import com.wyobi.openitemcore.lib.storage.StorageManager;

import backend.BackendServer;
import backend.ContactsApi;

import io.realm.Realm;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Runs the support tab in a plain activity against the stand-in server, signed in as the
 * server's resident.
 */
public abstract class SupportTestHost {

    /**
     * Shared with subclasses; startServer creates a new one for every test.
     */
    protected BackendServer server;
    protected ContactsApi.Contact me;
    protected AppCompatActivity activity;
    /**
     * Set by each startActivity call, so only the activity started last is paused, stopped and
     * destroyed in stopServer.
     */
    private ActivityController<? extends AppCompatActivity> mController;

    @Before
    public void startServer() throws Exception {
        server = BackendServer.start(0);
        me = server.contacts.resident();
        OpenItemSDK.init(RuntimeEnvironment.getApplication());
        AppData data = AppData.getInstance();
        data.setBaseUrl(server.getBaseUrl());
        // The signed-in identity comes from the resident contact: its number, its ContactName, its
        // whole field map as contact details, and its PrincipalID for storage.
        data.setMemberNumber(me.number());
        data.setMemberName(String.valueOf(me.get("ContactName")));
        data.setContactDetails(new JSONObject(me.fields));
        data.setIsRegistered(true);
        StorageManager.init(String.valueOf(me.get("PrincipalID")));
        // Every test starts as a non-supervisor; tests that need a supervisor call
        // setSupervisor(true) before opening the tab.
        setSupervisor(false);
        // Deletes everything and copies in every server lookup item inside one transaction, so no
        // test sees items from another; try-with-resources closes the Realm.
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(r -> {
                r.deleteAll();
                for (Map<String, Object> item : server.contacts.lookupItems()) {
                    r.copyToRealm(new LookupItemContract(new JSONObject(item)));
                }
            });
        }
    }

    @After
    public void stopServer() {
        // Null when the test never started an activity.
        if (mController != null) mController.pause().stop().destroy();
        server.stop();
    }

    /**
     * Writes the flag both to the server's contact config and to AppData's stored contact result,
     * so the two agree.
     */
    protected void setSupervisor(boolean supervisor) throws Exception {
        server.contacts.setConfig("IsSupervisor", supervisor);
        AppData.getInstance().setContactByDeviceTokenResult(new JSONObject().put("IsSupervisor", supervisor));
    }

    protected AppCompatActivity startActivity() {
        // A null intent launches a plain AppCompatActivity.
        return startActivity(AppCompatActivity.class, null);
    }

    protected AppCompatActivity startActivity(Class<? extends AppCompatActivity> type, Intent intent) {
        // setup() takes the activity through create, start, resume and visible.
        mController = Robolectric.buildActivity(type, intent).setup();
        activity = mController.get();
        return activity;
    }

    /** Opens the support tab and waits for the ticket list to arrive. */
    protected SupportFragment openTab() {
        startActivity();
        // The plain activity has no layout, so a FrameLayout with id R.id.main becomes its content
        // and hosts the controller fragment.
        FrameLayout main = new FrameLayout(activity);
        main.setId(R.id.main);
        activity.setContentView(main);
        activity.getSupportFragmentManager().beginTransaction()
                .add(R.id.main, new SupportControllerFragment()).commitNow();
        // Idling lets pending work run before the child SupportFragment is looked up in
        // support_container.
        shadowOf(Looper.getMainLooper()).idle();
        SupportFragment fragment = (SupportFragment) activity.getSupportFragmentManager().getFragments().get(0)
                .getChildFragmentManager().findFragmentById(R.id.support_container);
        // lContacts turning visible is taken as the sign that loading has finished.
        waitFor(() -> fragment.lContacts.getVisibility() == View.VISIBLE);
        return fragment;
    }

    /** A dialog the tab showed on the activity, by its tag. */
    protected Fragment dialog(String tag) {
        // Pending transactions run first, so that a dialog shown just before has been added.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Picks an entry of a dropdown field as a tap on its list would. */
    protected static void pick(AutoCompleteTextView field, String text) {
        // Looks for the first adapter item equal to text and throws an AssertionError if none
        // matches.
        ListAdapter adapter = field.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (text.equals(adapter.getItem(i))) {
                // A throwaway ListView is passed as the parent, and the index serves as both
                // position and id.
                ListView list = new ListView(field.getContext());
                list.setAdapter(adapter);
                field.getOnItemClickListener().onItemClick(list, null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("No entry " + text);
    }

    /** Lays the list out and taps its row at the position, as a finger would. */
    protected static void tapRow(RecyclerView list, int position) {
        View row = layOut(list).getLayoutManager().findViewByPosition(position);
        // The touch lands 5 px inside the row's top-left corner; a DOWN and an UP 50 ms apart make
        // a tap.
        float x = row.getLeft() + 5, y = row.getTop() + 5;
        long t = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static RecyclerView layOut(RecyclerView list) {
        // The width is exactly 1080 px and the height is unspecified, so the list's height is not
        // capped by a screen size.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        list.layout(0, 0, list.getMeasuredWidth(), list.getMeasuredHeight());
        return list;
    }

    /** Runs the main looper until the condition holds (server replies arrive on it). */
    protected static void waitFor(BooleanSupplier condition) {
        // Gives up after 10 seconds. Each round idles the main looper and then sleeps 10 ms, so
        // that background threads can post their replies.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A final idle runs any work queued as the condition became true.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
