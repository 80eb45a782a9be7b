/*
 * Drives AlbumActivity under Robolectric with native graphics, using JPEGs written into the folder
 * from SettingsHelper.getOutputFolder. The helpers write solid-colour files with chosen modified
 * times and step the main looper until a condition holds. They also open the pager by clicking a
 * grid cell and find the image of the page in view. The tests cover which files the grid lists and
 * in what order, paging and back, sharing, deletion against MediaRows registered as the media
 * provider, and the purchase and done buttons. Config.isPro is a static that one test sets, so it
 * is cleared after every test.
 */
package com.pellevan.xnblackcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The album, started with pictures the test put in the output folder. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumTest {
    /**
     * Without this reset, a test run after the last one would start as pro and find the purchase
     * button hidden.
     */
    @After
    public void resetPro() {
        Config.isPro = false;
    }

    /** A solid JPEG in the output folder, last modified the given minutes ago. */
    private static File photo(String name, int color, int minutesAgo) throws Exception {
        // Files go straight into the album's folder, so the activity finds them when it starts.
        File file = new File(SettingsHelper.getOutputFolder(RuntimeEnvironment.getApplication()), name);
        Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // The L makes the product a long. 30 minutes gives 1,800,000 ms before now, and the
        // modified times set the newest-first order.
        file.setLastModified(System.currentTimeMillis() - minutesAgo * 60000L);
        return file;
    }

    /** Runs the main looper (frames, Picasso's deliveries, folder events) until the condition holds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Runs at most 500 rounds, each 100 ms of looper time plus 20 ms of real sleep, which is
        // about 10 s of real time. The sleep lets work on other threads, such as image decoding
        // and folder events, post results. The assert after the loop fails the test if the
        // condition never held.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Whether the middle of the image has the colour (up to JPEG's small shifts). */
    private static boolean shows(ImageView view, int color) {
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // The mask keeps the top two bits of each colour channel and drops alpha. Pure green
        // 0x00FF00 read back as 0x02FC03 still masks to 0x00C000, so small JPEG shifts pass.
        return (bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) & 0xC0C0C0) == (color & 0xC0C0C0);
    }

    private static ActivityController<AlbumActivity> openPager(int position) throws InterruptedException {
        ActivityController<AlbumActivity> controller = Robolectric.buildActivity(AlbumActivity.class).setup();
        AlbumActivity album = controller.get();
        GridView grid = album.findViewById(R.id.gridView);
        // Cells exist only after layout passes that the looper runs, so the grid is waited on
        // before clicking the cell.
        waitFor(() -> grid.getChildCount() > position);
        // The position is passed as the item id as well.
        grid.performItemClick(grid.getChildAt(position), position, position);
        waitFor(() -> page(album) != null);
        return controller;
    }

    /** The image of the page the pager shows, null before the pager made it. */
    private static ImageView page(AlbumActivity album) {
        // The pager keeps neighbouring pages as fragments too. Only the page in view has its menu
        // marked visible, which picks it out.
        for (Fragment page : album.getSupportFragmentManager().getFragments()) {
            // getView() is null until the fragment has made its view.
            if (page.isMenuVisible() && page.getView() != null)
                return page.getView().findViewById(R.id.image);
        }
        return null;
    }

    @Test
    public void gridShowsTheBwFilesNewestFirstThroughPicassoAtAThirdOfTheScreenWidth() throws Exception {
        photo("old_bw.jpg", Color.RED, 30);
        photo("new_bw.jpg", Color.GREEN, 10);
        photo("other.jpg", Color.BLUE, 1);

        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class).setup().get();
        GridView grid = album.findViewById(R.id.gridView);
        // other.jpg lacks the _bw ending and is left out, so only two of the three files are
        // counted.
        assertEquals(2, grid.getAdapter().getCount());
        // A hidden progress spinner means that cell's image has loaded.
        waitFor(() -> grid.getChildCount() == 2
                && grid.getChildAt(0).findViewById(R.id.progress).getVisibility() == View.GONE
                && grid.getChildAt(1).findViewById(R.id.progress).getVisibility() == View.GONE);

        // Each thumbnail is decoded to a third of the screen width.
        int third = album.getResources().getDisplayMetrics().widthPixels / 3;
        // Green was modified 10 minutes ago and red 30, so green comes first.
        int[] expected = {Color.GREEN, Color.RED};
        for (int i = 0; i < 2; i++) {
            ImageView image = grid.getChildAt(i).findViewById(R.id.image);
            assertEquals(third, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
            assertTrue(shows(image, expected[i]));
        }

        // pictures saved meanwhile join the grid, each seen by the one folder watcher
        photo("newer_bw.jpg", Color.BLUE, 0);
        // The folder is watched while the activity runs, so a file written now reaches the grid
        // without a restart.
        waitFor(() -> grid.getAdapter().getCount() == 3);
        photo("newest_bw.jpg", Color.BLUE, 0);
        waitFor(() -> grid.getAdapter().getCount() == 4);
        // The sleep and the idle let any late duplicate event arrive before the log lines are
        // counted. Two files then give exactly two "FileObserver received" lines.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ShadowLog.getLogsForTag("AlbumActivity").stream()
                .filter(log -> log.msg.startsWith("FileObserver received")).count());
    }

    @Test
    public void pagerOpensAtTheTappedPictureFollowsPagingAndBackClosesIt() throws Exception {
        photo("a_bw.jpg", Color.RED, 30);
        photo("b_bw.jpg", Color.GREEN, 10);

        // Position 1 in newest-first order is the older red picture.
        AlbumActivity album = openPager(1).get();
        View panel = album.findViewById(R.id.pagerPanel);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertTrue(shows(page(album), Color.RED));

        ((ViewPager) album.findViewById(R.id.imagePager)).setCurrentItem(0);
        // The new page's fragment may not exist yet right after paging, so it is waited for.
        waitFor(() -> page(album) != null);
        assertTrue(shows(page(album), Color.GREEN));

        // The first back press only hides the pager; the activity keeps running.
        album.onBackPressed();
        assertEquals(View.GONE, panel.getVisibility());
        assertFalse(album.isFinishing());

        // turned while a page shows: the new screen gets the page back with its picture
        AlbumActivity turned = openPager(1).recreate().get();
        // recreate() rebuilds the activity as on rotation. The wait ends only once the same red
        // page shows again.
        waitFor(() -> page(turned) != null && shows(page(turned), Color.RED));
    }

    @Test
    public void shareItemsMatchTheInstalledAppsAndShareTheCurrentPicture() throws Exception {
        // Registers one installed app that answers ACTION_SEND for image/jpeg, so exactly one app
        // item appears.
        ResolveInfo facebook = new ResolveInfo();
        facebook.activityInfo = new ActivityInfo();
        facebook.activityInfo.packageName = "com.facebook.katana";
        facebook.activityInfo.name = "com.facebook.composer.ShareActivity";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/jpeg"), facebook);
        photo("a_bw.jpg", Color.RED, 30);
        File shown = photo("b_bw.jpg", Color.GREEN, 10);

        // The pager opens on the red picture and then moves to green. Green is the page in view,
        // and that is the picture shared.
        AlbumActivity album = openPager(1).get();
        ((ViewPager) album.findViewById(R.id.imagePager)).setCurrentItem(0);
        album.findViewById(R.id.share_button).performClick();
        assertEquals(View.VISIBLE, album.findViewById(R.id.sharePanel).getVisibility());
        // With one matching app, icon1 carries its label, icon2 the generic "open in" item, and
        // icon3 is hidden.
        assertEquals("Facebook", ((TextView) album.findViewById(R.id.icon1)).getText().toString());
        assertEquals(album.getString(R.string.openin), ((TextView) album.findViewById(R.id.icon2)).getText().toString());
        assertEquals(View.GONE, album.findViewById(R.id.icon3).getVisibility());

        album.findViewById(R.id.icon1).performClick();
        // The started intent wraps the real send intent in EXTRA_INTENT.
        Intent send = shadowOf(album).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.facebook.katana", send.getPackage());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The picture is shared as a content URI under the app's FileProvider authority, and its
        // path ends with the file name.
        assertEquals("com.pellevan.xnblackcam.fileprovider", stream.getAuthority());
        assertTrue(stream.getPath().endsWith(shown.getName()));

        album.findViewById(R.id.icon2).performClick();
        send = shadowOf(album).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The generic item sets no package and leaves the choice of app open, but it sends the
        // same stream.
        assertNull(send.getPackage());
        assertEquals(stream, send.getParcelableExtra(Intent.EXTRA_STREAM));

        // Back closes the share panel first and leaves the pager showing.
        album.onBackPressed();
        assertEquals(View.GONE, album.findViewById(R.id.sharePanel).getVisibility());
        assertEquals(View.VISIBLE, album.findViewById(R.id.pagerPanel).getVisibility());
    }

    /** MediaStore's image table as the device has it: one row per file, matched by _data. */
    public static class MediaRows extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // A null path gives an in-memory database that belongs to this provider instance.
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            return db.query("images", columns, where, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The new row id is appended to the given URI; insert returns -1 when the row cannot
            // be added.
            return Uri.withAppendedPath(uri, String.valueOf(db.insert("images", null, values)));
        }

        @Override
        public int delete(Uri uri, String where, String[] args) {
            return db.delete("images", where, args);
        }

        @Override
        public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }

        @Override
        public String getType(Uri uri) { return null; }
    }

    /**
     * Counts the table rows whose _data equals the path, which shows whether deleting removed the
     * file's row.
     */
    private static int rows(String path) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, "_data=?", new String[] {path}, null)) {
            return c.getCount();
        }
    }

    /**
     * Presses delete, answers the confirm dialog with the given button, and runs the main looper
     * so the work of that answer happens.
     */
    private static void delete(AlbumActivity album, int answer) {
        album.findViewById(R.id.delete_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(answer).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void deleteAsksThenRemovesTheFileAndItsRowAndTheGridAndPagerFollow() throws Exception {
        // Registering under MediaStore.AUTHORITY sends the resolver's calls on
        // EXTERNAL_CONTENT_URI to MediaRows.
        Robolectric.setupContentProvider(MediaRows.class, MediaStore.AUTHORITY);
        File older = photo("a_bw.jpg", Color.RED, 30);
        File newer = photo("b_bw.jpg", Color.GREEN, 10);
        for (File file : new File[] {older, newer}) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, file.getPath());
            RuntimeEnvironment.getApplication().getContentResolver()
                    .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
        // Position 0 is the newer green picture, which is deleted first.
        AlbumActivity album = openPager(0).get();
        GridView grid = album.findViewById(R.id.gridView);

        // Answering no leaves the file in place.
        delete(album, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(newer.exists());

        delete(album, AlertDialog.BUTTON_POSITIVE);
        assertFalse(newer.exists());
        // Only the deleted file's row goes; the other file's row stays.
        assertEquals(0, rows(newer.getPath()));
        assertEquals(1, rows(older.getPath()));
        // The grid drops to one cell and the pager moves on to the remaining red picture.
        waitFor(() -> grid.getAdapter().getCount() == 1 && page(album) != null
                && shows(page(album), Color.RED));

        // the page now shown is the one deleted next; the empty folder closes the pager
        delete(album, AlertDialog.BUTTON_POSITIVE);
        assertFalse(older.exists());
        // With no pictures left, the pager panel hides itself.
        waitFor(() -> album.findViewById(R.id.pagerPanel).getVisibility() == View.GONE);
        assertEquals(0, grid.getAdapter().getCount());
    }

    @Test
    public void doneClosesAndPurchaseOpensTheProPageHiddenWhenPro() {
        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class).setup().get();
        // Not pro, so the purchase button shows and opens the store page for the pro app.
        album.findViewById(R.id.purchase_button).performClick();
        Intent market = shadowOf(album).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals(Uri.parse("market://details?id=com.pellevan.xnblackcampro"), market.getData());
        album.findViewById(R.id.btnDone).performClick();
        // Done finishes the activity.
        assertTrue(album.isFinishing());

        // Set before building, so the new activity sees pro from the start.
        Config.isPro = true;
        album = Robolectric.buildActivity(AlbumActivity.class).setup().get();
        assertEquals(View.GONE, album.findViewById(R.id.purchase_button).getVisibility());
    }
}
