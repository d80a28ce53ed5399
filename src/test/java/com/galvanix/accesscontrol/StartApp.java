/*
 * Runs the app by hand rather than as a check. start launches MainActivity, follows it to
 * LaunchActivity when it finishes on create, and with the register property walks through phone
 * number, PIN request and SMS PIN before launching again. Every screen passes through show, which
 * prints its title, tabs, visible texts and latest toast and draws the decor view into a PNG.
 * Replies arrive on background threads, so idle alternates 20 ms of looper time with a 20 ms
 * sleep, and the loops repeat it to give them time. The BackendServer is stopped in finally
 * whatever happens.
 */
package com.galvanix.accesscontrol;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.galvanix.accesscontrol.config.AppData;
import com.galvanix.accesscontrol.modules.registration.VerificationActivity;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;

/**
 * The start command (not a test; run only by name): starts the stand-in backend on 127.0.0.1,
 * points the app at it and starts the launcher activity as the host would. With
 * -Dregister=true it then registers the stand-in's resident (number, SMS PIN) and starts the
 * launcher again. Prints each screen's title, tabs and visible texts and writes a PNG of it to
 * target/screens/.
 *   mvn -B -o test -Dtest=StartApp [-Dregister=true] [-Dport=N]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // The port comes from the port system property; 0 asks for any free port.
        BackendServer server = BackendServer.start(Integer.getInteger("port", 0));
        try {
            AppData.getInstance().setBaseUrl(server.getBaseUrl());
            Activity launched = launch("launch");
            // Registration runs only when the property is set and the first screen turned out to
            // be LaunchActivity.
            if (Boolean.getBoolean("register") && launched instanceof LaunchActivity) {
                String number = server.contacts.resident().number();
                ((EditText) launched.findViewById(R.id.et_phone_number)).setText(number);
                launched.findViewById(R.id.btn_request_pin).performClick();
                android.content.Intent verify = waitForStarted(launched);
                System.out.println("Sent PIN request; screen says: " + texts(launched.getWindow().getDecorView()) + "; started " + verify);
                ActivityController<VerificationActivity> verification = Robolectric.buildActivity(VerificationActivity.class, verify).setup();
                show("verification", verification.get());
                ((EditText) verification.get().findViewById(R.id.et_otp)).setText(server.lastPin());
                // Up to 200 idle rounds, at least 4 s of real sleep, for verification to finish;
                // the loop ends early once it does.
                for (int i = 0; i < 200 && !verification.get().isFinishing(); i++) idle();
                System.out.println("Registered: " + AppData.getInstance().getIsRegistered() + "; screen says: " + texts(verification.get().getWindow().getDecorView()));
                android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
                if (dialog != null && dialog.isShowing()) System.out.println("Dialog: " + texts(dialog.getWindow().getDecorView()));
                // Launched again so the second screen reflects whatever registration state
                // verification left in AppData.
                launch("main");
            }
        } finally {
            server.stop();
        }
    }

    private Activity launch(String name) throws Exception {
        // As on a device, an activity that finishes in onCreate is not started.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).create();
        Activity shown = main.get();
        if (!shown.isFinishing()) {
            main.start().postCreate(null).resume().visible();
            // 50 idle rounds, at least 1 s of real sleep, let startup requests return and their
            // results be drawn.
            for (int i = 0; i < 50; i++) idle();
        } else {
            // The intent MainActivity started while finishing is used to build the next screen.
            android.content.Intent next = Shadows.shadowOf(shown).getNextStartedActivity();
            System.out.println("MainActivity finished and started " + next.getComponent().getShortClassName());
            shown = Robolectric.buildActivity(LaunchActivity.class, next).setup().get();
        }
        show(name, shown);
        return shown;
    }

    private android.content.Intent waitForStarted(Activity activity) throws Exception {
        for (int i = 0; i < 200; i++) {
            idle();
            android.content.Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
            if (next != null) return next;
        }
        throw new IllegalStateException("Nothing started; screen says: " + texts(activity.getWindow().getDecorView()));
    }

    private static void idle() throws InterruptedException {
        ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
        Thread.sleep(20);
    }

    private void show(String name, Activity activity) throws Exception {
        idle();
        View root = activity.getWindow().getDecorView();
        // Prefers the support action bar's title when the activity has one, otherwise the window
        // title.
        CharSequence title = activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null
                ? ((AppCompatActivity) activity).getSupportActionBar().getTitle() : activity.getTitle();
        System.out.println("== Screen: " + activity.getClass().getSimpleName() + " | title: " + title);
        TabLayout tabs = activity.findViewById(R.id.tabs);
        if (tabs != null) {
            List<String> titles = new ArrayList<>();
            for (int i = 0; i < tabs.getTabCount(); i++)
                titles.add(tabs.getTabAt(i).getText() + (i == tabs.getSelectedTabPosition() ? " (selected)" : ""));
            System.out.println("Tabs: " + titles);
        }
        System.out.println("Texts: " + texts(root));
        if (ShadowToast.getTextOfLatestToast() != null) System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        // A view that has not been laid out reports 0; the fallback of 720 × 1280 matches the
        // configured 360dp × 640dp at xhdpi's factor of 2.
        int width = root.getWidth() > 0 ? root.getWidth() : 720;
        int height = root.getHeight() > 0 ? root.getHeight() : 1280;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        // mkdirs returns false when the directory already exists, which is harmless here since
        // only the file write matters.
        dir.mkdirs();
        File png = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // An invisible view ends the walk for its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Empty fields show their hint instead, so input boxes still appear in the printout.
            if (text == null || text.length() == 0) text = ((TextView) view).getHint();
            if (text != null && text.length() > 0) texts.add(text.toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
