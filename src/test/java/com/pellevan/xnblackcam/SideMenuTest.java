/*
 * Robolectric tests that start MainActivity on the device prepared by TestDevice and drive the
 * side drawer, its rate, tell, contact and promo items, the AppRater prompt, the Pro lock on
 * filter 3, the Pro banners and AdListView. Outgoing actions are checked through the next Intent
 * the shadow activity records as started, with share and mail Intents unwrapped from their
 * chooser. AppRater keeps its own preference file, and the helpers rewrite its timestamps and
 * counters to replay launches days apart.
 */
package com.pellevan.xnblackcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.pellevan.common.HorizontalListView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Issue 9: side menu, promo code, rating prompt, Pro gate and AdListView, from MainActivity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SideMenuTest {
    /**
     * Pro screens expect this same URL with "pro" appended.
     */
    private static final String MARKET = "market://details?id=com.pellevan.xnblackcam";

    @Before
    public void setUp() {
        // Only the back camera is added, and the permissions are granted.
        TestDevice.setUp(false, true);
    }

    /**
     * Config.isPro is static and outlives a single test, so it is put back to false after every
     * test.
     */
    @After
    public void resetPro() {
        Config.isPro = false;
    }

    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Share and mail actions start an ACTION_CHOOSER; the Intent the user would pick sits in its
     * EXTRA_INTENT, which is what gets returned.
     */
    private static Intent chosen(MainActivity a) {
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void menuOpensAndItsItemsStartRateTellAndContact() {
        MainActivity a = start();
        for (int id : new int[] {R.id.ad_rate, R.id.ad_promo, R.id.ad_contact, R.id.ad_tell}) {
            assertTrue(((TextView) a.findViewById(id)).getTypeface().isBold());
        }
        // The drawer starts closed and should open from the left.
        DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
        assertFalse(drawer.isDrawerOpen(Gravity.LEFT));
        a.findViewById(R.id.slidemenu).performClick();
        // DrawerLayout advances its settle animation from computeScroll during drawing, so after
        // idling one frame is drawn by hand and the looper idled again before the open state is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View root = a.getWindow().getDecorView();
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));

        a.findViewById(R.id.ad_rate).performClick();
        Intent rate = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(MARKET, rate.getDataString());

        a.findViewById(R.id.ad_tell).performClick();
        Intent tell = chosen(a);
        assertEquals(Intent.ACTION_SEND, tell.getAction());
        String text = tell.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.startsWith("I\u2019ve been using BlackCam"));
        assertTrue(text.endsWith("https://market.android.com/details?id=com.pellevan.xnblackcam"));

        a.findViewById(R.id.ad_contact).performClick();
        Intent mail = chosen(a);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("contact@support.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void wrongOrEmptyPromoCodeChangesNothing() {
        MainActivity a = start();
        // The dialog is reopened for each code, so both the wrong and the empty code go through
        // the same OK path.
        for (String code : new String[] {"wrong", ""}) {
            a.findViewById(R.id.ad_promo).performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) shadowOf(dialog).getView()).setText(code);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();

            // A rejected code leaves every Pro sign unchanged: no "inapp" flag, filter 3 still
            // locked, and the promo item still shown.
            assertFalse(PreferenceManager.getDefaultSharedPreferences(a).getBoolean("inapp", false));
            assertFalse(Config.isPro);
            assertTrue(EffectThumbnailAdapter.isPro(3));
            assertEquals(View.VISIBLE, a.findViewById(R.id.ad_promo).getVisibility());
        }
    }

    /**
     * AppRater keeps its counters in a private file named after the package plus ".appirater".
     */
    private SharedPreferences raterPrefs(MainActivity a) {
        return a.getSharedPreferences(a.getPackageName() + ".appirater", 0);
    }

    /**
     * The 24L makes the product a long; for 2 days it is 2 * 24 * 3600 * 1000 = 172,800,000 ms
     * taken off the current time. commit() writes at once, so AppRater reads the new value on the
     * next launch.
     */
    private static void daysAgo(SharedPreferences prefs, String key, int days) {
        prefs.edit().putLong(key, System.currentTimeMillis() - days * 24L * 3600 * 1000).commit();
    }

    private static Dialog launch(MainActivity a) {
        // Clearing the last dialog first means a null result proves this launch showed nothing.
        ShadowDialog.reset();
        AppRater.app_launched(a);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void rateDialogFromThirdLaunchTwoDaysOnAndRateStopsIt() {
        MainActivity a = start();
        SharedPreferences prefs = raterPrefs(a);
        // Starting the activity already counted one launch.
        assertEquals(1, prefs.getLong("launch_count", 0));
        // The two launches before the first-launch date is moved back show no dialog.
        assertNull(launch(a));
        assertNull(launch(a));
        daysAgo(prefs, "date_firstlaunch", 2);
        Dialog dialog = launch(a);
        assertTrue(dialog.isShowing());
        TextView message = dialog.findViewById(R.id.message);
        assertTrue(message.getText().toString().startsWith("If you enjoy using BlackCam,"));

        dialog.findViewById(R.id.rate).performClick();
        assertEquals(MARKET, shadowOf(a).getNextStartedActivity().getDataString());
        assertFalse(dialog.isShowing());
        // Start plus four launches leave the count at 4, so once rated, the next launch is neither
        // counted nor prompted.
        assertNull(launch(a));
        assertEquals(4, prefs.getLong("launch_count", 0));
    }

    @Test
    public void laterWaitsTwoDaysNoStopsAndNewVersionRestartsCount() {
        MainActivity a = start();
        SharedPreferences prefs = raterPrefs(a);
        prefs.edit().putLong("launch_count", 5).commit();
        daysAgo(prefs, "date_firstlaunch", 3);
        // Count 5 and three days since first launch bring up the prompt; Later makes the very next
        // launch silent.
        launch(a).findViewById(R.id.rateLater).performClick();
        assertNull(launch(a));
        daysAgo(prefs, "date_reminder_pressed", 2);
        // Two days after Later the prompt returns; No then keeps it away even nine days on.
        launch(a).findViewById(R.id.cancel).performClick();
        daysAgo(prefs, "date_reminder_pressed", 9);
        assertNull(launch(a));

        // With a stored versioncode of 99 the launch shows nothing and restarts the count at 1
        // instead of raising it to 6.
        prefs.edit().clear().putInt("versioncode", 99).putLong("launch_count", 5).commit();
        daysAgo(prefs, "date_firstlaunch", 3);
        assertNull(launch(a));
        assertEquals(1, prefs.getLong("launch_count", 0));
    }

    @Test
    public void proFiltersAreMarkedAndLockedAndBannersLeadToPro() {
        // with a timer, a shot that starts would show timer_move on the shutter
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("timer", 3000).commit();
        MainActivity a = start();
        HorizontalListView list = a.findViewById(R.id.thumbScrollView);
        // Filter 3 is a Pro filter and carries a corner mark; filter 2 does not.
        assertTrue(cornerIsMarked(list, 3));
        assertFalse(cornerIsMarked(list, 2));

        list.setSelection(3);
        ImageView shutter = a.findViewById(R.id.camera_button);
        assertEquals(View.VISIBLE, a.findViewById(R.id.bannerPro).getVisibility());
        // On a locked filter the shutter shows camera_locked instead of starting the timed shot.
        shutter.performClick();
        assertEquals(R.drawable.camera_locked, shadowOf(shutter.getDrawable()).getCreatedFromResId());

        a.findViewById(R.id.bannerPro).performClick();
        // The Pro banner and the album's purchase button both open the market page with "pro"
        // appended to the id.
        assertEquals(MARKET + "pro", shadowOf(a).getNextStartedActivity().getDataString());

        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class).setup().get();
        album.findViewById(R.id.purchase_button).performClick();
        assertEquals(MARKET + "pro", shadowOf(album).getNextStartedActivity().getDataString());
    }

    /**
     * Renders the thumbnail for one position and samples the pixel 8 px in from its top-right
     * corner; any non-zero alpha there counts as the mark.
     */
    private static boolean cornerIsMarked(HorizontalListView list, int position) {
        View item = list.getAdapter().getView(position, null, list);
        Bitmap thumb = ((BitmapDrawable) ((ImageView) item.findViewById(R.id.thumb)).getDrawable()).getBitmap();
        int pixel = thumb.getPixel(thumb.getWidth() - 8, 8);
        return android.graphics.Color.alpha(pixel) != 0;
    }

    @Test
    public void adListViewShowsSixAppsAndHandsOnAMarketIntent() {
        // Built directly on the application context, without an activity.
        AdListView grid = new AdListView(RuntimeEnvironment.getApplication());
        String[] clicked = new String[2];
        grid.setOnActionClickListener((pkg, intent) -> {
            clicked[0] = pkg;
            clicked[1] = intent.getDataString();
        });
        int[] images = {R.drawable.ad_gifme, R.drawable.ad_xninstant, R.drawable.ad_xnretro,
                R.drawable.ad_xnsketch, R.drawable.ad_xnbooth, R.drawable.ad_xnexpress};
        assertEquals(6, grid.getAdapter().getCount());
        for (int i = 0; i < 6; i++) {
            ImageView thumb = grid.getAdapter().getView(i, null, grid).findViewById(R.id.thumb);
            assertEquals(images[i], shadowOf(thumb.getDrawable()).getCreatedFromResId());
        }
        // Position 2 is the third app; its package and market URL are handed to the listener.
        grid.performItemClick(null, 2, 2);
        assertEquals("com.pellevan.XnRetro", clicked[0]);
        assertEquals("market://details?id=com.pellevan.XnRetro", clicked[1]);
    }
}
