/*
 * A single Robolectric test used as a runner: it asserts nothing and only prints, so it passes
 * whenever the app starts without throwing. The report is taken from the host's current activity
 * once settle has seen it stay the same, and describe walks the window's view tree depth first,
 * printing a view's own line before those of its children.
 */
package com.lanvetix.landabex.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TabHost;
import android.widget.TextView;

import com.lanvetix.landabex.view.activity.AppInitializeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command: starts the backend stand-in, runs the app from its launcher activity
 * until it waits for the user, then prints what the screen shows and saves a screenshot where
 * Robolectric has native graphics (the pom's start profile sets robolectric.graphicsMode).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        AppHost.startBackend();
        // The finally block stops the backend even when the run fails, freeing its port for the
        // next run.
        try {
            AppHost host = new AppHost();
            host.launch(AppInitializeActivity.class);
            host.settle();
            Activity activity = host.current();
            System.out.println("Screen: " + activity.getClass().getSimpleName());
            // The title is read only when the action bar has a custom view, and that view must
            // hold a TextView with the id title.
            if (activity.getActionBar() != null && activity.getActionBar().getCustomView() != null) {
                View title = activity.getActionBar().getCustomView().findViewById(com.lanvetix.landabex.R.id.title);
                System.out.println("Action bar title: " + ((TextView) title).getText());
            }
            View root = activity.getWindow().getDecorView();
            describe(root);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("Dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
            }
            // Any other graphics mode, including an unset property, skips the screenshot and
            // returns before anything is drawn.
            if (!"NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
                System.out.println("Screenshot: none, Robolectric has no native graphics on this machine");
                return;
            }
            File screenshot = new File("target/screen.png").getAbsoluteFile();
            // A window that was never laid out has a width or height of 0; the floor of 1 pixel
            // keeps createBitmap from rejecting it.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(screenshot)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + screenshot);
        } finally {
            AppHost.stopBackend();
        }
    }

    private static void describe(View view) {
        // GONE and INVISIBLE views are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TabHost) {
            TabHost tabHost = (TabHost) view;
            // Each tab's title is read from the view with the id title_tab in its indicator, and
            // the current tab is marked as selected.
            for (int index = 0; index < tabHost.getTabWidget().getTabCount(); index++) {
                View title = tabHost.getTabWidget().getChildTabViewAt(index).findViewById(com.lanvetix.landabex.R.id.title_tab);
                System.out.println("Tab " + index + (index == tabHost.getCurrentTab() ? " (selected)" : "") + ": "
                        + ((TextView) title).getText());
            }
        } else if (view instanceof WebView) {
            System.out.println("Web page: " + ((WebView) view).getUrl());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("Text: " + ((TextView) view).getText());
        }
        // A TabHost is not walked child by child, which would print its tab titles a second time;
        // only its viewpager content is described, and only when it is present.
        if (view instanceof ViewGroup && !(view instanceof TabHost)) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                describe(((ViewGroup) view).getChildAt(index));
            }
        } else if (view instanceof TabHost) {
            View content = view.findViewById(com.lanvetix.landabex.R.id.viewpager);
            if (content != null) {
                describe(content);
            }
        }
    }
}
