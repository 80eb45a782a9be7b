/*
 * Drives the photo editor activity under Robolectric with native graphics on a 720 by 1280 pixel
 * screen, starting it from intents that carry a generated 2000 by 1000 JPEG. Helpers reach into
 * the editor's GPUImage by reflection to read its filter group, its current bitmap and its queue
 * of pending draw work. Other helpers send the touches, clicks and seek bar moves a user would
 * make. The main looper is idled after starts and clicks so posted work runs before assertions.
 * Sharing tests register apps with the package manager, run the save on a direct executor and
 * inspect the chooser intent the activity starts.
 */
package com.pellevan.xnblackcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pellevan.common.HorizontalListView;

import it.sephiroth.android.library.exif2.ExifInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The photo editor, PhotoActivity, on the stand-in device: a 720x1280 screen, apps installed as the tests say. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PhotoEditorTest {
    /**
     * Holds the generated pictures, which are removed after each test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Its package manager and content resolver are where the tests register apps and picture
     * streams.
     */
    private Application app;

    @Before
    public void setUp() {
        // Runs before each test, so every editor starts on freshly prepared device state.
        app = TestDevice.setUp(false, true);
    }

    /** A 2000x1000 JPEG of one orange. */
    private File picture() throws IOException {
        // 2000 pixels is wider than the screen's 1280-pixel long side, so the editor must scale
        // the picture down for display.
        Bitmap b = Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.rgb(200, 100, 60));
        File f = tmp.newFile();
        try (FileOutputStream out = new FileOutputStream(f)) {
            // A uniform colour means any sampled pixel after an edit reflects the edit alone, not
            // picture content.
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }

    private static Intent send(File f) {
        // Carries a file Uri in EXTRA_STREAM, as another app sharing a picture would.
        return new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
    }

    private static PhotoActivity start(Intent intent) {
        // setup takes the activity through create, start, resume and visible. idle then runs what
        // it posted to the main looper before the test looks.
        PhotoActivity a = Robolectric.buildActivity(PhotoActivity.class, intent).setup().get();
        idle();
        return a;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Object gpuImage(PhotoActivity a) {
        // These helpers read private fields by name, so renaming mGPUImage, filter, renderer or
        // runOnDraw breaks them at run time, not at compile time.
        return ReflectionHelpers.getField(a, "mGPUImage");
    }

    private static List<GPUImageFilter> filters(PhotoActivity a) {
        // Assumes the GPUImage's filter is a GPUImageFilterGroup; a single plain filter would fail
        // the cast.
        return ((GPUImageFilterGroup) ReflectionHelpers.getField(gpuImage(a), "filter")).getFilters();
    }

    /** The renderer's queue of GL work: each filter set on the GPUImage adds one (no GL runs it here). */
    private static Collection<?> drawQueue(PhotoActivity a) {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(gpuImage(a), "renderer"), "runOnDraw");
    }

    private static float field(Object filter, String name) {
        // Filter values such as mBrightness are read as boxed Float fields.
        return ReflectionHelpers.<Float>getField(filter, name);
    }

    private static SeekBar bar(PhotoActivity a, int panel, int id) {
        // Panels reuse ids such as seekBar, so the search starts from the panel to pick the right
        // bar.
        return (SeekBar) a.findViewById(panel).findViewById(id);
    }

    /** An app with an activity that takes SEND of image/*, as the share strip looks them up. */
    private void install(String pkg, String activity) throws Exception {
        ComponentName c = new ComponentName(pkg, activity);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(c);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(c, filter);
    }

    private static void tap(View v, float x) {
        long t = SystemClock.uptimeMillis();
        // DOWN and UP at the same x, 50 ms apart and vertically centred, so the strip sees a tap
        // on whichever child lies under x.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, v.getHeight() / 2f, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, v.getHeight() / 2f, 0));
    }

    /** Opens the share strip and clicks its slot; the save runs at once (direct executor). */
    private static void shareVia(PhotoActivity a, int slot) {
        // Makes AsyncTask run each task on the calling thread, so the save finishes inside the
        // click and its file exists by the next line.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        a.findViewById(R.id.share).performClick();
        a.findViewById(slot).performClick();
        idle();
    }

    private static Intent chosen(PhotoActivity a) {
        // Returns the intent wrapped in the chooser. getNextStartedActivity removes the entry it
        // returns, so each share is read exactly once.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void opensThePictureFromThePickerSendAndEditScaledToTheLongerScreenSide() throws Exception {
        File f = picture();
        Uri picked = Uri.parse("content://media/picker/0/com.android.providers.media.photopicker/media/1000");
        // The content resolver serves the picked Uri from the same file, so the picker intent
        // shows the same picture as the file intents. The checked IOException is rethrown
        // unchecked because the supplier cannot declare it.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(picked, () -> {
            try {
                return new FileInputStream(f);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        Intent edit = new Intent(Intent.ACTION_EDIT).setDataAndType(Uri.fromFile(f), "image/jpeg");
        // Three ways in: an explicit intent with a uri string extra, SEND and EDIT. Each must show
        // 1280 by 640, halving the 2000 by 1000 picture to fit the long side.
        for (Intent intent : new Intent[] {new Intent().putExtra("uri", picked.toString()), send(f), edit}) {
            Bitmap shown = ReflectionHelpers.getField(gpuImage(start(intent)), "currentBitmap");
            assertEquals(1280, shown.getWidth());
            assertEquals(640, shown.getHeight());
            // other apps find the editor for both actions
            if (intent.getAction() != null)
                assertEquals(PhotoActivity.class.getName(),
                        app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        }
        // With MAIN and no picture, nothing is loaded and currentBitmap stays null.
        assertNull(ReflectionHelpers.getField(gpuImage(start(new Intent(Intent.ACTION_MAIN))), "currentBitmap"));
    }

    @Test
    public void editsWithFiltersDebouncedSlidersFadeAndReset() throws Exception {
        PhotoActivity a = start(send(picture()));

        // grain, vignette and brightness moved: one rebuild, 100 ms after the last move
        List<Long> delays = new ArrayList<>();
        // Records each delay scheduled on mTimer and still schedules the task, so the debounce can
        // be observed without changing it.
        a.mTimer = new Timer() {
            @Override
            public void schedule(TimerTask task, long delay) {
                delays.add(delay);
                super.schedule(task, delay);
            }
        };
        List<GPUImageFilter> before = filters(a);
        // Draw-queue size before the moves, used to prove the four moves produce exactly one
        // filter set afterwards.
        int queued = drawQueue(a).size();
        bar(a, R.id.noise_panel, R.id.seekBar).setProgress(10);
        bar(a, R.id.noise_panel, R.id.seekBar).setProgress(40);
        bar(a, R.id.vignette_panel, R.id.seekBar).setProgress(50);
        bar(a, R.id.adjust_panel, R.id.brightnessBar).setProgress(100);
        // Right after the moves the filter list is still the same object, because nothing rebuilds
        // until the timer fires.
        assertSame(before, filters(a));
        // 300 ms passes the 100 ms delay, and idle then runs what the timer task posted to the
        // main thread.
        Thread.sleep(300);
        idle();
        // Every move scheduled 100 ms, yet only one rebuild happened, so each move must supersede
        // the one before.
        assertEquals(Arrays.asList(100L, 100L, 100L, 100L), delays);
        assertEquals(queued + 1, drawQueue(a).size());
        List<GPUImageFilter> group = filters(a);
        // Two filters: the adjust filter first, then the grain blend. Brightness progress 100 maps
        // to 0.5, with 50 being neutral as reset shows. Vignette 50 maps to 0.5 and grain 40 to
        // opacity 0.4.
        assertEquals(2, group.size());
        assertEquals(0.5f, field(group.get(0), "mBrightness"), 1e-6);
        assertEquals(0.5f, field(group.get(0), "mVignette"), 1e-6);
        MyGPUBlendFilter grain = (MyGPUBlendFilter) group.get(1);
        assertEquals(0.4f, field(grain, "mOpacity"), 1e-6);
        assertNotNull(grain.getBitmap());

        // a Pro filter picked from the strip: its name and the Pro banner show
        View strip = a.findViewById(R.id.thumbScrollView);
        View item = ((ViewGroup) strip).getChildAt(3);
        // Taps the centre of the fourth child, index 3, so the strip's own touch handling picks
        // the item.
        tap(strip, (item.getLeft() + item.getRight()) / 2f);
        // Index 3 must be a Pro filter: its label and the Pro banner show, and a lookup filter
        // heads the group.
        assertEquals(EffectThumbnailAdapter.label(3), ((TextView) a.findViewById(R.id.label)).getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.label).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.bannerPro).getVisibility());
        assertTrue(filters(a).get(0) instanceof MyGPULookupFilter);

        // Fade toggles: the first click selects it and gives a positive lift on the first filter,
        // and the second click deselects it and sets the lift back to exactly 0.
        a.findViewById(R.id.fade).performClick();
        assertTrue(a.findViewById(R.id.fade).isSelected());
        assertTrue(field(filters(a).get(0), "mLift") > 0);
        a.findViewById(R.id.fade).performClick();
        assertFalse(a.findViewById(R.id.fade).isSelected());
        assertEquals(0f, field(filters(a).get(0), "mLift"), 0);

        // Reset puts brightness back to 50, vignette and grain to 0, leaves a single filter with
        // zero brightness, and selects strip index 0.
        a.findViewById(R.id.reset).performClick();
        assertEquals(50, bar(a, R.id.adjust_panel, R.id.brightnessBar).getProgress());
        assertEquals(0, bar(a, R.id.vignette_panel, R.id.seekBar).getProgress());
        assertEquals(0, bar(a, R.id.noise_panel, R.id.seekBar).getProgress());
        group = filters(a);
        assertEquals(1, group.size());
        // Compares exact classes, so a subclass of MyGPUImageFilter would not pass.
        assertEquals(MyGPUImageFilter.class, group.get(0).getClass());
        assertEquals(0f, field(group.get(0), "mBrightness"), 0);
        assertEquals(0, ((EffectThumbnailAdapter) ((HorizontalListView) strip).getAdapter()).currentIndex());
    }

    @Test
    public void closingWhileTheProBannerGrowsLetsTheEditorStartAgain() throws Exception {
        Intent edit = new Intent(Intent.ACTION_EDIT).setDataAndType(Uri.fromFile(picture()), "image/jpeg");
        // Built by hand to keep the controller, so the activity can be torn down right after the
        // Pro tap while the banner is still growing.
        ActivityController<PhotoActivity> controller = Robolectric.buildActivity(PhotoActivity.class, edit).setup();
        idle();
        View strip = controller.get().findViewById(R.id.thumbScrollView);
        View item = ((ViewGroup) strip).getChildAt(3);
        tap(strip, (item.getLeft() + item.getRight()) / 2f);
        // Pause, stop and destroy with no idle in between. A fresh start of the same intent must
        // still load its picture.
        controller.pause().stop().destroy();
        idle();
        assertNotNull(ReflectionHelpers.getField(gpuImage(start(edit)), "currentBitmap"));
    }

    @Test
    public void shareStripSlidesInWithInstalledAppsAndBackClosesItBeforeLeaving() throws Exception {
        install("com.android.email", "com.android.email.activity.ComposeActivity");
        install("com.facebook.katana", "com.facebook.composer.shareintent.ImplicitShareIntentHandler");
        install("com.twitter.android", "com.twitter.composer.ComposerActivity");
        PhotoActivity a = start(send(picture()));

        a.findViewById(R.id.share).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.shareItems).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.backShare).getVisibility());
        // Each of the five visible slots has its label and a top compound drawable, index 1 of
        // getCompoundDrawables. The four unused slots are GONE.
        int[] slots = {R.id.icon1, R.id.icon2, R.id.icon3, R.id.icon4, R.id.icon5};
        int[] names = {R.string.save_album, R.string.email, R.string.facebook, R.string.twitter, R.string.openin};
        for (int i = 0; i < slots.length; i++) {
            TextView slot = a.findViewById(slots[i]);
            assertEquals(View.VISIBLE, slot.getVisibility());
            assertEquals(a.getString(names[i]), slot.getText().toString());
            assertNotNull(slot.getCompoundDrawables()[1]);
        }
        for (int id : new int[] {R.id.icon6, R.id.icon7, R.id.icon8, R.id.icon9})
            assertEquals(View.GONE, a.findViewById(id).getVisibility());

        // The first back closes the strip but keeps the activity. backShare is checked only after
        // idling one second, so it is allowed to hide late.
        a.onBackPressed();
        assertFalse(a.isFinishing());
        assertEquals(View.GONE, a.findViewById(R.id.shareItems).getVisibility());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.GONE, a.findViewById(R.id.backShare).getVisibility());
        // With the strip closed, back finishes the activity.
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void saveWritesTheEditedJpegWithExifAndSharesItThroughTheFileProvider() throws Exception {
        install("com.facebook.katana", "com.facebook.composer.shareintent.ImplicitShareIntentHandler");
        // The artist preference must reach the saved file's EXIF Artist tag.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("artist", "Ann Lee").commit();
        // as on a device, the public Pictures folder lies in the storage root
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile().toPath());
        PhotoActivity a = start(send(picture()));
        // Brightness at 100 before saving, so the saved file must carry the edit at the full
        // 2000-pixel width, not the 1280 preview size.
        bar(a, R.id.adjust_panel, R.id.brightnessBar).setProgress(100);

        // Slot 1 saves to the album: exactly one file, named with a timestamp and a _bw suffix.
        shareVia(a, R.id.icon1);
        File dir = new File(SettingsHelper.getOutputFolder(a));
        String[] saved = dir.list();
        assertEquals(1, saved.length);
        assertTrue(saved[0], saved[0].matches("IMG_\\d{4}-\\d\\d-\\d\\d_\\d\\d_\\d\\d_\\d\\d_bw\\.jpg"));
        File out = new File(dir, saved[0]);
        byte[] jpeg = Files.readAllBytes(out.toPath());
        Bitmap result = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(2000, result.getWidth());
        // Centre pixel of the uniform picture. The tolerance of 6 absorbs JPEG error.
        int p = result.getPixel(1000, 500);
        // the brightness slider at 100 lifts the source's green (100) and blue (60) by half the range
        assertEquals(227, Color.green(p), 6);
        assertEquals(187, Color.blue(p), 6);
        // Reading with all options parses the embedded thumbnail as well as the tags.
        ExifInterface exif = new ExifInterface();
        exif.readExif(out.getPath(), ExifInterface.Options.OPTION_ALL);
        assertTrue(exif.hasThumbnail());
        assertEquals("Ann Lee", exif.getTagStringValue(ExifInterface.TAG_ARTIST).trim());
        assertEquals("BlackCam", exif.getTagStringValue(ExifInterface.TAG_SOFTWARE).trim());
        // The save adds exactly one MediaStore row, whose display name is the file's name.
        try (Cursor row = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(1, row.getCount());
            row.moveToFirst();
            assertEquals(saved[0], row.getString(row.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DISPLAY_NAME)));
        }
        assertTrue(ShadowToast.showedToast(a.getString(R.string.image_saved)));
        // Saving to the album starts no activity.
        assertNull(shadowOf(a).getNextStartedActivity());

        // With one app installed, slot 2 is that app and slot 3 is open in. The shared file is
        // sent as a content Uri from the app's file provider, and its last segment names the saved
        // file.
        shareVia(a, R.id.icon2);
        Intent facebook = chosen(a);
        assertEquals("com.facebook.katana", facebook.getPackage());
        Uri shared = facebook.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", shared.getScheme());
        assertEquals("com.pellevan.xnblackcam.fileprovider", shared.getAuthority());
        assertTrue(new File(dir, shared.getLastPathSegment()).exists());

        shareVia(a, R.id.icon3);
        Intent openIn = chosen(a);
        // Open in sets no package, so the chooser lists every matching app.
        assertNull(openIn.getPackage());
        assertEquals("com.pellevan.xnblackcam.fileprovider", openIn.<Uri>getParcelableExtra(Intent.EXTRA_STREAM).getAuthority());
    }

    @Test
    public void tabsSwitchToTheirPanelHidingThePreviousOneAndAdjustButtonsCycle() {
        // A bare intent without a picture is enough here, since only selection and visibility are
        // checked.
        PhotoActivity a = start(new Intent());
        int[] tabs = {R.id.effect, R.id.adjust, R.id.vignette, R.id.grain};
        int[] panels = {R.id.thumbScrollView, R.id.adjust_panel, R.id.vignette_panel, R.id.noise_panel};
        // the same tab twice keeps its panel; each switch hides the panel shown before
        for (int shown : new int[] {1, 1, 3, 0, 2}) {
            // The sequence 1, 1, 3, 0, 2 repeats one tab and then shows each of the four at least
            // once.
            a.findViewById(tabs[shown]).performClick();
            for (int i = 0; i < tabs.length; i++) {
                assertEquals(i == shown, a.findViewById(tabs[i]).isSelected());
                assertEquals(i == shown ? View.VISIBLE : View.GONE, a.findViewById(panels[i]).getVisibility());
            }
        }
        int[] buttons = {R.id.brightnessButton, R.id.contrastButton, R.id.exposureButton};
        int[] layouts = {R.id.brightnessLayout, R.id.contrastLayout, R.id.exposureLayout};
        // Each adjust button shows the next layout, wrapping by (b + 1) % 3: brightness shows
        // contrast, contrast shows exposure, and exposure shows brightness.
        for (int b = 0; b < 3; b++) {
            a.findViewById(buttons[b]).performClick();
            for (int i = 0; i < 3; i++)
                assertEquals(i == (b + 1) % 3 ? View.VISIBLE : View.GONE, a.findViewById(layouts[i]).getVisibility());
        }
    }

    @Test
    public void shareStripKeepsItsKindOrderAndTargetsAppsByPackageOrActivityName() throws Exception {
        // Apps are registered in a scrambled order, so the expected slot order below must come
        // from the strip's own ranking.
        install("com.flickr.android", "com.flickr.android.ShareActivity");
        install("com.tumblr", "com.tumblr.ShareActivity");
        install("com.google.android.gm", "com.google.android.gm.ComposeActivityGmailExternal");
        install("com.yahoo.mobile.client.android.mail", "com.yahoo.mail.ShareActivity");
        install("com.eyeem", "com.eyeem.ShareActivity");
        install("com.instagram.android", "com.instagram.ShareHandlerActivity");
        install("com.example.social", "com.example.social.TwitterShare");
        install("com.facebook.katana", "com.facebook.ShareActivity");
        PhotoActivity a = start(send(picture()));

        a.findViewById(R.id.share).performClick();
        // Eight slots filled, in the order of kinds rather than install order, with the ninth left
        // GONE.
        int[] slots = {R.id.icon1, R.id.icon2, R.id.icon3, R.id.icon4, R.id.icon5, R.id.icon6, R.id.icon7, R.id.icon8};
        int[] names = {R.string.save_album, R.string.email, R.string.facebook, R.string.instagram, R.string.twitter,
                R.string.tumblr, R.string.flickr, R.string.openin};
        for (int i = 0; i < slots.length; i++)
            assertEquals(a.getString(names[i]), ((TextView) a.findViewById(slots[i])).getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.icon9).getVisibility());

        // Gmail (android.gm) keeps the email slot from the mail app listed after it (by package); only Gmail is offered
        shareVia(a, R.id.icon2);
        // Only the last shareVia's chooser is read; the earlier one was consumed by nothing else,
        // since getNextStartedActivity returns the earliest unread start.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals("com.google.android.gm", chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getPackage());
        // No initial intents, so the other mail app is not offered alongside.
        assertEquals(0, chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);
        // an app whose activity name says Twitter counts as Twitter
        shareVia(a, R.id.icon5);
        // The package chosen is the one whose activity name matched, not one named for the
        // service.
        assertEquals("com.example.social", chosen(a).getPackage());
    }
}
