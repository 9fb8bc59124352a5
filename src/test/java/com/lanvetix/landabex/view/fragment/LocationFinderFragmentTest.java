/*
 * Opens the main screen, taps the fifth tab and checks that the location list fills from the
 * backend: two rows, each with its name, address and phone read from views inside that row.
 */
package com.lanvetix.landabex.view.fragment;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.lanvetix.landabex.R;
import com.lanvetix.landabex.host.AppTestBase;
import com.lanvetix.landabex.view.activity.TabViewsActivity;

import org.junit.Test;

public class LocationFinderFragmentTest extends AppTestBase {

    @Test
    public void theLocationTabListsTheBackendsLocations() throws Exception {
        TabViewsActivity main = startOnMainScreen(1);
        ((TabHost) main.findViewById(R.id.tabhost)).getTabWidget().getChildTabViewAt(4).performClick();
        host.idle();

        // Rows are the list's direct children, in the order the backend gives them.
        ViewGroup list = (ViewGroup) main.findViewById(R.id.locationList);
        assertEquals(2, list.getChildCount());
        assertEquals("Lanvetix Cykler Aarhus", text(list, 0, R.id.locationName));
        assertEquals("Søndergade 12, 8000 Aarhus C", text(list, 0, R.id.locationAddress));
        assertEquals("+4586123456", text(list, 0, R.id.locationPhoneNumber));
        assertEquals("Lanvetix Værksted Aarhus", text(list, 1, R.id.locationName));
    }

    private static String text(ViewGroup list, int index, int id) {
        // The id is looked up inside the one row, so rows that reuse the same view ids don't
        // clash.
        return ((TextView) list.getChildAt(index).findViewById(id)).getText().toString();
    }
}
