/*
 * Checks VersionControl's per-feature update records directly, without Robolectric: a feature's
 * name finds one entry whatever its case, the latest kind of update replaces the earlier one, and
 * Unimplemented reports an update without any setter call.
 */
package com.lanvetix.landabex.model.versioncontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VersionControlTest {

    @Test
    public void minorRevisionAndStableUpdatesReplaceEachOtherOnOneEntryPerFeature() {
        VersionControl versionControl = new VersionControl();
        versionControl.setHasMinorFeatureUpdateOnFeature("Shop", "minor");
        // Because "Shop" and "shop" name one feature, the revision update replaces the minor one
        // on a single entry, which "SHOP" also finds.
        versionControl.setHasRevisionFeatureUpdateOnFeature("shop", "revision");

        assertEquals(1, versionControl.featureUpdateVersionControls.size());
        FeatureUpdateVersionControl shop = versionControl.getFeatureUpdateVersionControl("SHOP");
        assertFalse(shop.hasMinorUpdate);
        assertTrue(shop.hasRevisionUpdate);
        assertEquals("revision", shop.descriptionMessage);
        assertTrue(versionControl.hasFeatureUpdateOnFeature("Shop"));

        // Marking the feature stable clears its update but keeps the last description message.
        versionControl.setStableFeatureVersionOnFeature("Shop");
        assertFalse(versionControl.hasFeatureUpdateOnFeature("Shop"));
        assertEquals("revision", shop.descriptionMessage);
    }

    @Test
    public void unimplementedAlwaysHasAMinorUpdateAndUnknownFeaturesNone() {
        VersionControl versionControl = new VersionControl();

        // Without any setter call, Unimplemented reports a minor update, while an unknown name
        // such as Home has no entry at all.
        assertTrue(versionControl.hasFeatureUpdateOnFeature("Unimplemented"));
        assertTrue(versionControl.getFeatureUpdateVersionControl("unimplemented").hasMinorUpdate);
        assertFalse(versionControl.hasFeatureUpdateOnFeature("Home"));
        assertNull(versionControl.getFeatureUpdateVersionControl("Home"));
    }
}
