/*
 * Follows the splash that shows a branch's sponsor between app start and the main screen. Branch 2
 * shows it on its own colour, and a minor update of the Sponsor feature skips it. Time is advanced
 * by hand to pin down when the splash ends.
 */
package com.lanvetix.landabex.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.widget.ImageView;

import com.lanvetix.landabex.R;
import com.lanvetix.landabex.host.AppHost;
import com.lanvetix.landabex.host.AppTestBase;
import com.lanvetix.landabex.util.ServiceUtil;

import org.junit.Test;

public class ViewSponsorActivityTest extends AppTestBase {

    @Test
    public void theSponsorShowsOnItsColourForItsDurationThenTheMainScreenOpens() throws Exception {
        backend.selectBranch(ServiceUtil.getDeviceId(AppHost.app()), 2);
        host.launch(AppInitializeActivity.class);
        ViewSponsorActivity sponsor = host.pumpUntil(ViewSponsorActivity.class);
        ImageView image = (ImageView) sponsor.findViewById(R.id.image_viewSponsor);
        host.pump(() -> image.getDrawable() instanceof BitmapDrawable);
        // Odense's sponsor colour: red 0.95, green 0.95, blue 0.9.
        assertEquals(0xFFF2F2E5, ((ColorDrawable) sponsor.findViewById(R.id.viewSponsor_layout).getBackground()).getColor());

        // After 1900 ms the splash is still current and after 2100 ms the main screen is, so the
        // switch happens within that 200 ms window.
        host.advance(1900);
        assertSame(sponsor, host.current());
        host.advance(200);
        assertEquals(TabViewsActivity.class, host.current().getClass());
    }

    @Test
    public void aMinorUpdateOfTheSponsorFeatureSkipsTheSplash() throws Exception {
        backend.setFeatureUpdate("1.0", "Sponsor", "Minor", "Sponsoren er opdateret.");
        backend.selectBranch(ServiceUtil.getDeviceId(AppHost.app()), 1);
        host.launch(AppInitializeActivity.class);
        boolean[] sponsorShown = {false};
        host.pump(() -> {
            // Every pumped step records whether the sponsor screen was ever current, so a splash
            // shown only briefly still fails the test.
            sponsorShown[0] |= host.current() instanceof ViewSponsorActivity;
            return host.current() instanceof TabViewsActivity;
        });
        assertFalse(sponsorShown[0]);
    }
}
