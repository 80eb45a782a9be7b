/*
 * Checks the settings screen end to end. A camera activity is built before each test, its settings
 * button supplies the started intent, and the settings activity is built from that intent. Helpers
 * find a preference's row in the list adapter, tap it, and pick items in the dialog that opens,
 * idling the main looper after each so click handlers and dialog work complete. Results are read
 * back through SharedPreferences and SettingsHelper. backToCamera delivers a cancelled result,
 * then restarts and resumes the camera so it picks up changed settings.
 */
package com.pellevan.xnblackcam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;

import com.pellevan.common.HorizontalListView;

import net.rdrei.android.dirchooser.DirectoryChooserActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

/**
 * The settings screen, started as the camera screen starts it. NATIVE like the other tests loading
 * MainBaseActivity: its native library loads in one sandbox only.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {
    private Context context;
    private SharedPreferences prefs;
    /**
     * Kept as a controller so the camera can be paused, stopped, restarted and destroyed around
     * the settings screen.
     */
    private ActivityController<MainActivity> camera;
    /**
     * Set by openSettings. backToCamera answers this same intent, so openSettings must run first.
     */
    private Intent settingsIntent;

    @Before
    public void startCamera() {
        // Fresh device state and default preferences come before each camera starts.
        context = TestDevice.setUp(false, true);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        camera = Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Taps the camera screen's settings button and starts the screen it asks for. */
    private PrefsActivity openSettings() {
        camera.get().findViewById(R.id.settings).performClick();
        settingsIntent = shadowOf(camera.get()).getNextStartedActivityForResult().intent;
        // Pause and stop mirror the camera leaving the foreground while settings show, which
        // backToCamera's restart then undoes.
        camera.pause().stop();
        return Robolectric.buildActivity(PrefsActivity.class, settingsIntent).setup().get();
    }

    /** Back from the settings to the camera screen. */
    private void backToCamera() {
        shadowOf(camera.get()).receiveResult(settingsIntent, Activity.RESULT_CANCELED, null);
        camera.restart().resume();
    }

    /** The row of the setting in the screen's list. */
    private static int row(PrefsActivity settings, String key) {
        // Searches by key rather than a fixed position, so reordering preferences does not break
        // the tests. A missing key fails with that key as the message.
        ListAdapter rows = settings.getListView().getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (key.equals(((Preference) rows.getItem(i)).getKey()))
                return i;
        }
        throw new AssertionError(key);
    }

    /** Taps the row of the setting. */
    private static Preference click(PrefsActivity settings, String key) {
        int row = row(settings, key);
        // The row serves as both position and id. The click opens the preference's dialog or
        // toggles it.
        settings.getListView().performItemClick(null, row, row);
        shadowOf(Looper.getMainLooper()).idle();
        // Reads the item again after the click so the caller gets the list's own preference
        // instance.
        return (Preference) settings.getListView().getAdapter().getItem(row);
    }

    private static void choose(int item) {
        // Acts on whichever dialog opened last, so it must follow the click that opened it.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void resolutionListsTheCameraSizesAndTheCameraUsesTheChosenOne() {
        PrefsActivity settings = openSettings();
        Preference resolution = settings.findPreference("camera_0");
        // Before any choice the summary shows the first listed size, 320 x 240.
        assertEquals("320 x 240", resolution.getSummary().toString());

        click(settings, "camera_0");
        assertArrayEquals(new CharSequence[] {"320 x 240", "640 x 480", "800 x 600"},
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
        choose(2);
        // The stored value is width, a space, then height, while the list and the summary use " x
        // ".
        assertEquals("800 600", prefs.getString("camera_0", null));
        assertEquals("800 x 600", resolution.getSummary().toString());

        backToCamera();
        // After resume the camera's picture size is 800 by 600, so the camera applied the stored
        // value when it came back.
        Camera.Size size = Camera.open(0).getParameters().getPictureSize();
        assertEquals(800, size.width);
        assertEquals(600, size.height);
    }

    @Test
    public void eachSettingChangesWhatSettingsHelperReturns() {
        PrefsActivity settings = openSettings();
        // Keys and readers are paired by index. Each click must flip its reader's result, whatever
        // the default.
        String[] keys = {"use_fullscreen", "silent_mode", "auto_focus", "volume_key", "grid_line", "keep_org", "geo_tag"};
        List<Predicate<Context>> readers = Arrays.asList(SettingsHelper::isFullscreen, SettingsHelper::getSilentMode,
                SettingsHelper::useAutoFocus, SettingsHelper::useVolumeKeyToTakePhoto, SettingsHelper::useGridLine,
                SettingsHelper::keepOriginal, SettingsHelper::useGeoTag);
        for (int i = 0; i < keys.length; i++) {
            boolean before = readers.get(i).test(context);
            click(settings, keys[i]);
            assertEquals(keys[i], !before, readers.get(i).test(context));
        }

        // The default quality is 95, and the third list item gives 85.
        assertEquals(95, SettingsHelper.getOutputQuality(context));
        click(settings, "quality");
        choose(2);
        assertEquals(85, SettingsHelper.getOutputQuality(context));

        EditTextPreference artist = (EditTextPreference) click(settings, "artist");
        artist.getEditText().setText("Ann Lee");
        // Pressing the dialog's positive button is what stores the typed text.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Ann Lee", SettingsHelper.getArtistLabel(context));

        ListView list = settings.getListView();
        // The timer row's view is built from the adapter to reach its seek bar. Progress 3000 must
        // read back as a timer of 3000.
        View timer = list.getAdapter().getView(row(settings, "timer"), null, list);
        ((SeekBar) timer.findViewById(R.id.seekBarPrefSeekBar)).setProgress(3000);
        assertEquals(3000, SettingsHelper.getTimer(context));
    }

    @Test
    public void folderChosenInTheChooserIsStoredShownAndUsedForTheOutput() throws Exception {
        // no folder saved: the entry shows the folder the output goes in
        File base = new File(SettingsHelper.getOutputFolder(context)).getParentFile();
        // getOutputFolder ends with a separator and its last folder is BlackCam, so getParentFile
        // yields the folder that holds it, and Trips is made inside that.
        new File(base, "Trips").mkdirs();
        PrefsActivity settings = openSettings();

        Preference folder = click(settings, "folder");
        // The folder entry shows the current folder in its title, not its summary.
        assertEquals(base.getPath(), folder.getTitle().toString());
        Intent chooserIntent = shadowOf(settings).getNextStartedActivityForResult().intent;
        DirectoryChooserActivity chooser = Robolectric.buildActivity(DirectoryChooserActivity.class, chooserIntent)
                .setup().get();
        // Opens Trips in the chooser, clicks the second child of its content layout to choose it,
        // and hands the chooser's result back to the settings activity.
        chooser.open("Trips");
        ViewGroup layout = (ViewGroup) ((ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0);
        layout.getChildAt(1).performClick();
        shadowOf(settings).receiveResult(chooserIntent, shadowOf(chooser).getResultCode(),
                shadowOf(chooser).getResultIntent());

        String trips = base.getPath() + File.separator + "Trips";
        assertEquals(trips, folder.getTitle().toString());
        assertEquals(trips, prefs.getString("folder", null));
        // Output goes to a BlackCam subfolder of the chosen folder, which exists on disk
        // afterwards.
        assertEquals(trips + File.separator + "BlackCam" + File.separator, SettingsHelper.getOutputFolder(context));
        assertTrue(new File(trips, "BlackCam").isDirectory());

        // a folder that can't be made, while the second volume is unavailable: its path is still given
        File notAFolder = new File(trips, "notes.txt");
        // A plain file where a folder is expected, so no BlackCam folder can be made beneath it.
        assertTrue(notAFolder.createNewFile());
        prefs.edit().putString("folder", notAFolder.getPath()).commit();
        Context noSecondVolume = new ContextWrapper(context) {
            @Override
            public File[] getExternalFilesDirs(String type) {
                // Only the first external files folder is returned, and the second is null.
                return new File[] {super.getExternalFilesDirs(type)[0], null};
            }
        };
        // Even then the output path is built from the stored folder in the same form, with no
        // other volume used instead.
        assertEquals(notAFolder + File.separator + "BlackCam" + File.separator, SettingsHelper.getOutputFolder(noSecondVolume));
    }

    @Test
    public void backOnTheCameraScreenRebuildsTheFilterListAndAnEffectPastItsEndFallsBackToNone() {
        HorizontalListView filters = camera.get().findViewById(R.id.thumbScrollView);
        // Selects the last filter, so after the list shrinks the stored effect lies past the end.
        filters.setSelection(filters.getAdapter().getCount() - 1);
        openSettings();
        // meanwhile the filter list shrank to three filters
        SettingsHelper.saveArray(new String[] {"Noir", "Classic"}, "filters", prefs);
        // Two saved names and two states. After returning, the adapter counts three, one more than
        // were saved.
        SettingsHelper.saveArray(new String[] {"true", "true"}, "states", prefs);

        backToCamera();
        assertEquals(3, filters.getAdapter().getCount());
        assertEquals("None", ((MyTextView) camera.get().findViewById(R.id.label)).getText().toString());
        // Destroying the camera stores effect index 0, the None entry the label fell back to.
        camera.pause().stop().destroy();
        assertEquals(0, prefs.getInt("effect", -1));
    }
}
