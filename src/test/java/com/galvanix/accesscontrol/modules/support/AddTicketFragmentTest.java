/*
 * Tests the ticket form opened from the support list's floating button, using SupportTestHost for
 * the server, activity, dialog lookup, pick, layOut and waitFor. openForm opens the tab and the
 * form and keeps the list fragment and form view in fields for fill and the assertions. Results
 * are read back from the server's ticket list and the list adapter. The tests cover creating a
 * ticket, tapping both submit buttons, losing focus on an old API level, required fields, and
 * sending an attachment after storage access is granted.
 */
package com.galvanix.accesscontrol.modules.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.galvanix.accesscontrol.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AddTicketFragmentTest extends SupportTestHost {

    /**
     * The support list from openTab, used to count tickets once the form closes.
     */
    private SupportFragment mList;
    private View mForm;

    private void openForm() {
        mList = openTab();
        mList.fab.performClick();
        // The form is a dialog fragment found by the tag "AddTicketFragment"; its lookup turns
        // null when dismissed, which the waits use as the sign of completion.
        mForm = dialog("AddTicketFragment").getView();
    }

    private void fill(String type, String description) {
        // A null argument leaves that field untouched, so tests can submit with a type or
        // description missing.
        if (type != null) pick(mForm.findViewById(R.id.queryTypes), type);
        if (description != null) ((EditText) mForm.findViewById(R.id.etDescription)).setText(description);
    }

    @Test
    public void createsTicketWithTypeAndDescription() {
        openForm();
        fill("App problem", "The app logs me out");

        mForm.findViewById(R.id.btnCreate).performClick();

        waitFor(() -> dialog("AddTicketFragment") == null);
        Map<String, Object> ticket = server.support.tickets().get(0);
        // The shown label "App problem" is stored as "AppProblem"; without an attachment no
        // PhotoGUID is sent.
        assertEquals("AppProblem", ticket.get("QueryType"));
        assertEquals("The app logs me out", ticket.get("Description"));
        assertNull(ticket.get("PhotoGUID"));
        assertEquals(1, mList.mRecyclerTickets.getAdapter().getItemCount());
        // The new ticket's row shows the state "Logged" in white text.
        TextView state = layOut(mList.mRecyclerTickets).getChildAt(0).findViewById(R.id.tvState);
        assertEquals("Logged", state.getText().toString());
        assertEquals(Color.WHITE, state.getCurrentTextColor());
    }

    @Test
    public void submittingWithBothButtonsLeavesNoProgressShowing() {
        openForm();
        fill("App problem", "The app logs me out");

        mForm.findViewById(R.id.btnCreate).performClick();
        // Both submit buttons are tapped back to back; once the form closes, no shown dialog, such
        // as a progress one, may still be showing.
        mForm.findViewById(R.id.btnCreateAdd).performClick();

        waitFor(() -> dialog("AddTicketFragment") == null);
        for (Dialog shown : ShadowDialog.getShownDialogs()) assertFalse(shown.isShowing());
    }

    @Test
    public void leavingTheFieldsBeforeApi23KeepsTheForm() {
        openForm();
        EditText description = mForm.findViewById(R.id.etDescription);
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is set to 22 to take the pre-23 focus path, and the finally block restores the
        // real value for the rest of the run; losing focus must not close the form.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
        try {
            assertTrue(description.requestFocus());
            description.clearFocus();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertFalse(description.hasFocus());
        assertNotNull(dialog("AddTicketFragment"));
    }

    @Test
    public void missingTypeOrDescriptionIsRequired() {
        openForm();
        AutoCompleteTextView types = mForm.findViewById(R.id.queryTypes);
        EditText description = mForm.findViewById(R.id.etDescription);

        mForm.findViewById(R.id.btnCreate).performClick();
        // Submitting empty marks both fields "Required" and shows tvInvalidForm.
        waitFor(() -> mForm.findViewById(R.id.tvInvalidForm).getVisibility() == View.VISIBLE);
        assertEquals("Required", String.valueOf(types.getError()));
        assertEquals("Required", String.valueOf(description.getError()));

        types.setError(null);
        description.setError(null);
        fill("Security", null);
        // After clearing errors and giving only a type, the other button must flag only the
        // description, and no ticket reaches the server.
        mForm.findViewById(R.id.btnCreateAdd).performClick();
        waitFor(() -> description.getError() != null);
        assertNull(types.getError());
        assertTrue(server.support.tickets().isEmpty());
    }

    @Test
    public void pickedImageIsSentWithTheTicket() throws Exception {
        File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gate.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // An 8 by 8 PNG written to the cache directory serves as the picked image.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        openForm();
        // The attachment area stays hidden until storage access is granted.
        assertEquals(View.GONE, mForm.findViewById(R.id.lAddAttachment).getVisibility());
        // The user grants storage access when the form asks for it.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        // The grant array holds two entries, matching the two permissions the form is expected to
        // request.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        waitFor(() -> mForm.findViewById(R.id.lAddAttachment).getVisibility() == View.VISIBLE);
        mForm.findViewById(R.id.lAddAttachment).performClick();
        // Tapping the attachment area starts a chooser for a result; replying with the file Uri
        // shows the preview and hides the add icon.
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());

        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        waitFor(() -> mForm.findViewById(R.id.ivAttachment).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, mForm.findViewById(R.id.ivAddAttachment).getVisibility());
        fill("Security", "Photo of the broken gate");
        mForm.findViewById(R.id.btnCreate).performClick();

        waitFor(() -> dialog("AddTicketFragment") == null);
        // A PhotoGUID on the stored ticket shows the image went with it.
        assertNotNull(server.support.tickets().get(0).get("PhotoGUID"));
    }
}
