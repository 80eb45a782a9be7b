/*
 * Checks how EffectThumbnailAdapter builds its static filter list from the "filters" and "states"
 * preferences. With nothing saved it lists every LOOKUP_NAME entry in order, five named ones
 * marked pro unless Config.isPro is set. With a saved list, disabled names are dropped and "None"
 * comes first, and a state count that doesn't match enables every name. Each test constructs the
 * adapter before querying the static count, label, index, lookup and isPro methods.
 */
package com.pellevan.xnblackcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FilterListTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    /**
     * Config here is the app's own class, not Robolectric's annotation; its static isPro flag must
     * be reset so other tests see false.
     */
    @After
    public void resetPro() {
        Config.isPro = false;
    }

    @Test
    public void allFiltersByDefaultWithProOnesMarked() {
        new EffectThumbnailAdapter(context);

        assertEquals(EffectThumbnailAdapter.LOOKUP_NAME.length, EffectThumbnailAdapter.count());
        for (int i = 0; i < EffectThumbnailAdapter.count(); i++) {
            assertEquals(EffectThumbnailAdapter.LOOKUP_NAME[i], EffectThumbnailAdapter.label(i));
            assertEquals(EffectThumbnailAdapter.LOOKUP_ID[i], EffectThumbnailAdapter.lookup(i));
        }
        String[] pro = {"Vintage deep", "Flare", "Gleam", "Hard boiled", "Platinum"};
        for (int i = 0; i < EffectThumbnailAdapter.count(); i++) {
            boolean expected = java.util.Arrays.asList(pro).contains(EffectThumbnailAdapter.label(i));
            assertEquals(EffectThumbnailAdapter.label(i), expected, EffectThumbnailAdapter.isPro(i));
        }
        Config.isPro = true;
        // With the pro flag set, isPro(3) reports false.
        assertFalse(EffectThumbnailAdapter.isPro(3));
    }

    @Test
    public void savedListLeavesOutDisabledFiltersAndKeepsItsOrder() {
        // Saved order is Noir, Flare, Classic, with Flare disabled.
        SettingsHelper.saveArray(new String[] {"Noir", "Flare", "Classic"}, "filters", prefs);
        SettingsHelper.saveArray(new String[] {"true", "false", "true"}, "states", prefs);

        new EffectThumbnailAdapter(context);

        assertEquals(3, EffectThumbnailAdapter.count());
        assertEquals("None", EffectThumbnailAdapter.label(0));
        assertEquals("Noir", EffectThumbnailAdapter.label(1));
        // index maps a list position to the filter's place in the full list: Noir at position 1 is
        // filter 4, and Classic at position 2 is filter 1.
        assertEquals(4, EffectThumbnailAdapter.index(1));
        assertEquals("Classic", EffectThumbnailAdapter.label(2));
        assertEquals(1, EffectThumbnailAdapter.index(2));
    }

    @Test
    public void stateCountThatDoesNotMatchEnablesAll() {
        SettingsHelper.saveArray(new String[] {"Noir", "Flare", "Classic"}, "filters", prefs);
        // One state for three names doesn't match, so all three are enabled and "None" makes the
        // count four.
        SettingsHelper.saveArray(new String[] {"false"}, "states", prefs);

        new EffectThumbnailAdapter(context);

        assertEquals(4, EffectThumbnailAdapter.count());
        assertEquals("Flare", EffectThumbnailAdapter.label(2));
        assertTrue(EffectThumbnailAdapter.isPro(2));
    }
}
