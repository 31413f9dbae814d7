/*
 * Tests how the weather lock screen is turned on and off from the home button, the drawer toggle
 * and the overlay's own settings dialog, and what the overlay shows once the screen comes on. The
 * helpers read the shadow application's queues of started and stopped services. They run
 * ServiceLockScreen and LockScreen by hand through Robolectric's service controllers and find the
 * overlay among the views the shadow window manager holds. Overlay permission is granted before
 * each test through ShadowSettings, and the tests that need it off switch it off themselves.
 */
package com.brisatix.weather.forecast.network;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ToggleButton;

import com.brisatix.weather.forecast.network.service.LockScreen;
import com.brisatix.weather.forecast.network.service.ServiceLockScreen;
import com.weatherwidget.meteowether.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.TimeZone;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The weather lock screen, with the overlay permission given through the platform's Settings. */
public class LockScreenTest extends AppHarness {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by turnOnFromHome or directly by a test. homeIcon, drawerOn and assertShowsFirstPlace
     * read it, so one of those must run first.
     */
    private MainActivity home;

    @Before
    public void grantOverlay() {
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** The next service started of this class, skipping the others started meanwhile. */
    private Intent started(Class<?> service) {
        // This uses up the queue: intents skipped here are gone for later calls, and null means no
        // service of that class was queued.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            if (i.getComponent().getClassName().equals(service.getName())) return i;
        return null;
    }

    private Intent stopped(Class<?> service) {
        // Works like started, over the queue of stopped services.
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; )
            if (i.getComponent().getClassName().equals(service.getName())) return i;
        return null;
    }

    /** The app stops the keeper at its start while the lock screen is off. */
    private void forgetStops() {
        while (shadowOf(app).getNextStoppedService() != null) ;
    }

    private void turnOnFromHome() throws Exception {
        home = startApp();
        // The overlay permission is already granted by grantOverlay, so the tap is expected to
        // turn the lock screen on with no permission screen.
        home.findViewById(R.id.ll_lock_home).performClick();
        idle(100);
    }

    /** Turned on at home, the keeper runs as started, then the screen comes on. */
    private View screenOn() throws Exception {
        turnOnFromHome();
        return keeperAndScreenOn();
    }

    /**
     * Plays the system's part in order. It starts the keeper with the intent the app queued, sends
     * screen-on, then creates LockScreen from the intent the app queued in response, and returns
     * the overlay or null.
     */
    private View keeperAndScreenOn() {
        // startCommand(0, 1) passes no flags and start id 1.
        Robolectric.buildService(ServiceLockScreen.class, started(ServiceLockScreen.class)).create().startCommand(0, 1);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle(100);
        // Only create is run for LockScreen, so the overlay is expected to be added during that
        // step.
        Robolectric.buildService(LockScreen.class, started(LockScreen.class)).create();
        idle(100);
        return overlay();
    }

    private View overlay() {
        // Searches the windows the shadow window manager holds for the lock screen's root view;
        // the result is null once that view is removed or if it was never added.
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        for (View v : wm.getViews())
            if (v.getId() == R.id.view_main_lock_screen) return v;
        return null;
    }

    private int homeIcon() {
        // Gives the resource id the home lock icon's drawable was created from, so the tests can
        // tell ic_lock_home and ic_unlock_home apart.
        return shadowOf(((ImageView) home.findViewById(R.id.iv_lock_home)).getDrawable()).getCreatedFromResId();
    }

    private boolean drawerOn() {
        return ((ToggleButton) home.findViewById(R.id.tg_lock_screen)).isChecked();
    }

    private void assertShowsFirstPlace(View overlay) {
        // The overlay must repeat the home page's texts, adding the Max and Min prefixes to the
        // range.
        View page = currentPage(home);
        assertEquals(text(page, R.id.tvTemperature), text(overlay, R.id.tv_temperature_lock));
        assertEquals("Max " + text(page, R.id.tvMaxTemperature), text(overlay, R.id.tv_temperature_max_lock));
        assertEquals("Min " + text(page, R.id.tvMinTemperature), text(overlay, R.id.tv_temperature_min_lock));
        assertEquals(text(page, R.id.tvSummary), text(overlay, R.id.tv_summary_lock));
    }

    @Test
    public void homeButtonTurnsOnAndStartsTheKeeper() throws Exception {
        turnOnFromHome();
        assertNotNull(started(ServiceLockScreen.class));
        assertEquals(R.drawable.ic_lock_home, homeIcon());
        assertTrue(drawerOn());
    }

    @Test
    public void homeButtonAgainTurnsOffAfterConfirming() throws Exception {
        turnOnFromHome();
        // Clears the stops made at start, so the stop found later is the one the confirmation
        // caused.
        forgetStops();
        home.findViewById(R.id.ll_lock_home).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle(100);
        assertNotNull(stopped(ServiceLockScreen.class));
        assertEquals(R.drawable.ic_unlock_home, homeIcon());
        assertFalse(drawerOn());
    }

    @Test
    public void drawerToggleTurnsOnAndTheHomeButtonFollows() throws Exception {
        home = startApp();
        home.findViewById(R.id.tg_lock_screen).performClick();
        idle(100);
        assertNotNull(started(ServiceLockScreen.class));
        assertEquals(R.drawable.ic_lock_home, homeIcon());
    }

    @Test
    public void screenOnShowsTheFirstPlacesWeather() throws Exception {
        View overlay = screenOn();
        assertNotNull(overlay);
        assertShowsFirstPlace(overlay);
    }

    // No cached weather: the overlay opens empty and shows the weather once it arrives
    @Test
    public void weatherFetchedAfterScreenOnReachesThePages() throws Exception {
        turnOnFromHome();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Every default-preference key that contains WEATHER is removed, so no cached forecast is
        // left. commit writes at once, before the screen comes on.
        for (String key : prefs.getAll().keySet())
            if (key.contains("WEATHER")) prefs.edit().remove(key).commit();
        final View overlay = keeperAndScreenOn();
        waitFor("the lock screen's temperature", new Callable<Boolean>() {
            public Boolean call() {
                return text(overlay, R.id.tv_temperature_lock).length() > 0;
            }
        });
        assertShowsFirstPlace(overlay);
    }

    @Test
    public void swipingAwayRemovesTheOverlay() throws Exception {
        View overlay = screenOn();
        swipeAway(overlay);
        assertNull(overlay());
    }

    // The first page unlocks with a drag from the left across the screen (320 px wide)
    private static void swipeAway(View overlay) {
        long t = SystemClock.uptimeMillis();
        // The x positions run from near the left edge to 300, which is 290 px of travel on a 320
        // px wide screen.
        float[] xs = {10, 120, 220, 300};
        for (int i = 0; i < xs.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            // All events share the down time t, are 20 ms apart and stay at y 200.
            overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, action, xs[i], 200, 0));
        }
        // The release at 300 px comes 100 ms after the down and ends the gesture.
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 300, 200, 0));
        idle(100);
    }

    @Test
    public void settingsSwitchTurnsOffAndHomeAndDrawerShowOff() throws Exception {
        View overlay = screenOn();
        forgetStops();
        // Opens the overlay's settings dialog; its toggle must show the lock screen as on.
        overlay.findViewById(R.id.iv_setting_lock).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ToggleButton lock = dialog.findViewById(R.id.tg_lock_screen_menu);
        assertTrue(lock.isChecked());
        lock.performClick();
        dialog.findViewById(R.id.tvDoneLock).performClick();
        idle(100);
        assertNotNull(stopped(ServiceLockScreen.class));
        assertNull(overlay());
        assertEquals(R.drawable.ic_unlock_home, homeIcon());
        assertFalse(drawerOn());
    }

    // Asks for the permission; back without it stays off, back with it turns on
    @Test
    public void withoutOverlayPermissionAsksForItAndStaysOff() throws Exception {
        ShadowSettings.setCanDrawOverlays(false);
        home = startApp();
        home.findViewById(R.id.ll_lock_home).performClick();
        ShadowActivity.IntentForResult ask = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.intent.getAction());
        // The request code the app used to start the permission screen.
        assertEquals(1102, ask.requestCode);
        // The result code is cancelled in both halves, so the app decides by checking the
        // permission itself: denied the first time, granted the second.
        shadowOf(home).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        idle(100);
        assertNull(started(ServiceLockScreen.class));
        assertEquals(R.drawable.ic_unlock_home, homeIcon());
        assertFalse(drawerOn());

        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(home).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        idle(100);
        assertNotNull(started(ServiceLockScreen.class));
        assertTrue(drawerOn());
    }

    // Permission taken back after turning on: screen-on asks again and draws nothing
    @Test
    public void screenOnWithoutPermissionDrawsNothing() throws Exception {
        turnOnFromHome();
        ShadowSettings.setCanDrawOverlays(false);
        // keeperAndScreenOn returns the overlay, which is null here because no window was added.
        assertNull(keeperAndScreenOn());
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).getNextStartedActivity().getAction());
    }

    // The place's sunrise in the place's zone, as at home, on a device set to another zone
    @Test
    public void timesAreInThePlacesZone() throws Exception {
        TimeZone device = TimeZone.getDefault();
        // The device zone differs from the place's zone, so a sunrise formatted in the device zone
        // would not match the home page.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            View overlay = screenOn();
            assertEquals(text(currentPage(home), R.id.tvSunrise), text(overlay, R.id.tvSunriseLock));
        } finally {
            // Restored in finally, so a failing assert does not leave the Tokyo zone set for later
            // tests.
            TimeZone.setDefault(device);
        }
    }

    // Unlocking takes away the zero-size window added with the overlay too
    @Test
    public void swipingAwayRemovesBothWindows() throws Exception {
        View overlay = screenOn();
        assertEquals(1, zeroSizeWindows());
        swipeAway(overlay);
        assertEquals(0, zeroSizeWindows());
    }

    /**
     * Counts the added windows whose layout type is TYPE_SYSTEM_OVERLAY, which is how the test
     * picks out the zero-size window.
     */
    private int zeroSizeWindows() {
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        int n = 0;
        for (View v : wm.getViews())
            if (((WindowManager.LayoutParams) v.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY) n++;
        return n;
    }
}
