/*
 * Checks the banner that the network receiver lays over the current screen when the connection
 * drops. The banner must use the menu's colours once the menu is known, and white on black before
 * that. The find helper searches the window's views for the shown text, so the banner is found by
 * its text and not by an id.
 */
package com.lanvetix.landabex.service.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvetix.landabex.R;
import com.lanvetix.landabex.host.AppTestBase;
import com.lanvetix.landabex.view.activity.AppInitializeActivity;
import com.lanvetix.landabex.view.activity.TabViewsActivity;

import org.junit.Test;

public class NetworkReceiverTest extends AppTestBase {

    @Test
    public void losingTheNetworkShowsTheBannerInTheMenusColoursAndGettingItBackHidesIt() throws Exception {
        TabViewsActivity main = startOnMainScreen(1);

        // The banner appears as soon as the network is reported lost, with no idle in between.
        host.setNetwork(false);
        TextView banner = find(main.getWindow().getDecorView(), main.getString(R.string.lost_connection));
        // The menu's colours: background grey 0.2 at alpha 0.9, text white.
        assertEquals(0xE5333333, ((ColorDrawable) banner.getBackground()).getColor());
        assertEquals(0xFFFFFFFF, banner.getCurrentTextColor());

        host.setNetwork(true);
        // When the network returns, the banner is taken out of the view tree, so it no longer has
        // a parent.
        assertNull(banner.getParent());
    }

    @Test
    public void beforeTheMenuIsKnownTheBannerIsWhiteOnBlackOverTheStartScreen() throws Exception {
        // An unknown business number stops the start at the authentication dialog, so no menu is
        // ever known and the default colours apply.
        backend.setBusinessNumber("87654321");
        Activity start = host.launch(AppInitializeActivity.class);
        host.settle();

        host.setNetwork(false);
        TextView banner = find(start.getWindow().getDecorView(), start.getString(R.string.lost_connection));
        assertEquals(Color.BLACK, ((ColorDrawable) banner.getBackground()).getColor());
        assertEquals(Color.WHITE, banner.getCurrentTextColor());
    }

    /**
     * This is a depth-first search that returns the first shown TextView whose whole text matches.
     * It returns null when there is none, so a hidden copy of the text is never picked up.
     */
    private static TextView find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text) && view.isShown()) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                TextView found = find(((ViewGroup) view).getChildAt(index), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
