/*
 * Drives MainActivity, RadarActivity and the lock-screen service through taps, back presses and
 * platform broadcasts. It then checks what the platform was asked to do: the intents started, the
 * dialogs and toasts shown, the fragment back stack, the drawer state and the ad log lines. Every
 * action is followed by looper idling, through click, settle or setOnline, so the app's posted
 * work runs before the assertions. started empties Robolectric's record of started activities, so
 * each check sees only intents from the step just taken. Network state is faked by replacing the
 * active NetworkInfo and broadcasting the connectivity change. Other apps are faked by registering
 * activities with intent filters in the shadow package manager.
 */
package com.brisatix.weather.forecast.network;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.brisatix.weather.forecast.network.activities.radar.RadarActivity;
import com.brisatix.weather.forecast.network.database.Preference;
import com.brisatix.weather.forecast.network.database.PreferenceHelper;
import com.brisatix.weather.forecast.network.models.location.Address;
import com.brisatix.weather.forecast.network.models.location.Geometry;
import com.brisatix.weather.forecast.network.models.location.Location;
import com.brisatix.weather.forecast.network.service.LockScreen;
import com.brisatix.weather.forecast.network.weather.AppState;
import com.google.android.gms.ads.AdView;
import com.weatherwidget.meteowether.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The drawer's rows, back and exit, the network state, the ad placements, a locale change. */
public class DrawerBackNetworkTest extends AppHarness {
    /**
     * Prefix of the web fallback; tests append the path and query each row should open.
     */
    private static final String STORE = "https://play.google.com/store/apps/";
    /**
     * Robolectric's application; its shadow records started activities, and it supplies the
     * package manager, system services and broadcasts.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private static void click(View root, int id) {
        root.findViewById(id).performClick();
        // The 100 ms of looper time lets the handlers the click posted run before the caller
        // asserts.
        idle(100);
    }

    /** Runs the drawer's slide as the display's frames would (the host draws no frames). */
    private static void settle(DrawerLayout drawerLayout) {
        // 40 rounds of 50 ms give 2 s of looper time. Each computeScroll call moves the drawer's
        // scroller a step, and with no frames drawn nothing else calls it.
        for (int i = 0; i < 40; i++) {
            idle(50);
            drawerLayout.computeScroll();
        }
    }

    private static View drawer(MainActivity activity) {
        // Throws NullPointerException if the navigation_drawer fragment is not attached, so
        // callers start the app first.
        return activity.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
    }

    /** The last activity the platform was asked to start (earlier ones are dropped). */
    private Intent started() {
        // The first call takes the intent to return. The empty-bodied loop then removes every
        // remaining record, so the next call to started begins from an empty record. Returns null
        // if nothing was started.
        Intent last = shadowOf(app).getNextStartedActivity();
        while (shadowOf(app).getNextStartedActivity() != null) ;
        return last;
    }

    private void installActivity(String pkg, IntentFilter filter) {
        ComponentName component = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        // Implicit intents sent with startActivity resolve only against filters that carry
        // CATEGORY_DEFAULT, so without this line the fake app would never match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    private void setOnline(boolean online) {
        // Only the states differ between online and offline. Both cases report a Wi-Fi connection
        // with subtype 0 and isAvailable true.
        NetworkInfo info = ShadowNetworkInfo.newInstance(online ? NetworkInfo.DetailedState.CONNECTED
                        : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
        // The broadcast is what reaches the app's receivers; setting the NetworkInfo alone only
        // changes what a later query returns.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(100);
    }

    @Test
    public void j17_shareRateMoreAppsAndProStartTheStoreOrItsWebPage() throws Exception {
        MainActivity activity = startApp();
        installActivity("com.twitter.android", new IntentFilter(Intent.ACTION_SEND, "text/plain"));
        click(drawer(activity), R.id.llShare);
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The wrapped share intent must name the package registered above for plain-text SEND.
        assertEquals("com.twitter.android", share.getPackage());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.weatherwidget.meteowether"));
        click(currentPage(activity), R.id.iv_rate_home);
        // Activity checking is still off here, so the market: intent is recorded as started even
        // though no activity handles it.
        assertEquals("market://details?id=com.weatherwidget.meteowether", started().getDataString());

        // No store app: each row falls back to the store's web page
        shadowOf(app).checkActivities(true);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addDataScheme("https");
        installActivity("com.android.browser", web);
        click(drawer(activity), R.id.llRate);
        assertEquals(STORE + "details?id=com.weatherwidget.meteowether", started().getDataString());
        click(drawer(activity), R.id.llMoreApp);
        assertEquals(STORE + "developer?id=Sample+Apps", started().getDataString());
        click(drawer(activity), R.id.llRemoveAds);
        assertEquals(STORE + "details?id=com.weatherwidget.meteowether.pro", started().getDataString());

        // Overlay permission is granted before the service is created. Its window is then found by
        // scanning every view added through the WindowManager for the lock screen's rate button.
        // If no window has it, lockRate stays null and click throws.
        ShadowSettings.setCanDrawOverlays(true);
        Robolectric.buildService(LockScreen.class).create();
        idle(500);
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        View lockRate = null;
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (window.findViewById(R.id.iv_rate_details_lock) != null) lockRate = window;
        }
        click(lockRate, R.id.iv_rate_details_lock);
        assertEquals(STORE + "details?id=com.weatherwidget.meteowether", started().getDataString());
    }

    @Test
    public void j18_feedbackAndReportRowsWriteAnEmail() throws Exception {
        MainActivity activity = startApp();
        // Subject and text from both the home drawer's report intent and the radar drawer's are
        // compared further down.
        click(drawer(activity), R.id.llfeedback);
        Intent feedback = started();
        assertEquals(Intent.ACTION_SENDTO, feedback.getAction());
        assertEquals("mailto:feedback@sampleapps.example", feedback.getDataString());
        assertEquals("Feedback on Weather (Android)", feedback.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Write your feedback here.", feedback.getStringExtra(Intent.EXTRA_TEXT));
        click(drawer(activity), R.id.llReportProblem);
        Intent report = started();
        assertEquals("Problem report for Weather (Android)", report.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Describe the problem here.", report.getStringExtra(Intent.EXTRA_TEXT));

        // The radar screen's drawer sends the same e-mails
        click(drawer(activity), R.id.llWeatherRadar);
        Intent radar = started();
        assertEquals(RadarActivity.class.getName(), radar.getComponent().getClassName());
        // The radar activity is built from the intent MainActivity asked for, so it receives
        // exactly the extras the home drawer sent.
        RadarActivity radarActivity = Robolectric.buildActivity(RadarActivity.class, radar).setup().get();
        idle(500);
        click(radarActivity.findViewById(R.id.fr_navigation_menu_radar), R.id.llReportProblem);
        Intent radarReport = started();
        // Only data, subject and text are compared, so the radar drawer must produce the same
        // three values as the home drawer.
        assertEquals(report.getDataString(), radarReport.getDataString());
        assertEquals(report.getStringExtra(Intent.EXTRA_SUBJECT), radarReport.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(report.getStringExtra(Intent.EXTRA_TEXT), radarReport.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void j19_backPopsDetailClosesDrawerThenAsksToExit() throws Exception {
        MainActivity activity = startApp();
        String title = text(activity, R.id.tvTitle);
        // Opening the daily detail pushes one back-stack entry. The first back press must pop it
        // and restore the home title, the visible pager and the unlocked drawer.
        click(currentPage(activity), R.id.llMoreDay);
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        activity.onBackPressed();
        idle(200);
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(title, text(activity, R.id.tvTitle));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pager).getVisibility());
        DrawerLayout drawerLayout = activity.findViewById(R.id.drawer_layout);
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawerLayout.getDrawerLockMode(Gravity.START));

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Every ImageButton child of the toolbar is clicked; the drawer toggle is expected to be
        // among them.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        settle(drawerLayout);
        assertTrue(drawerLayout.isDrawerOpen(Gravity.START));
        // The drawer's toggle hears the drawer: it remembers that the user has opened it
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("navigation_drawer_learned", false));
        activity.onBackPressed();
        settle(drawerLayout);
        assertFalse(drawerLayout.isDrawerVisible(Gravity.START));

        // With the drawer closed and an empty back stack, back shows the exit dialog. Ticking
        // never-show-again and pressing the negative button keeps the activity alive. The next
        // back must show a different dialog; after that one is cancelled, back finishes the
        // activity without showing any new dialog.
        activity.onBackPressed();
        idle(200);
        Dialog exit = ShadowDialog.getLatestDialog();
        click(exit.getWindow().getDecorView(), R.id.cb_never_show_again);
        ((AlertDialog) exit).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(200);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        idle(200);
        Dialog rate = ShadowDialog.getLatestDialog();
        assertNotSame(exit, rate);
        rate.cancel();
        idle(200);
        activity.onBackPressed();
        idle(200);
        assertTrue(activity.isFinishing());
        assertEquals(rate, ShadowDialog.getLatestDialog());
    }

    @Test
    public void answeringTheRateDialogClosesTheApp() throws Exception {
        MainActivity activity = startApp();
        // The exit dialog's negative button is pressed without ticking the box, so the second back
        // brings up the next dialog. Answering that one does not finish at once; isFinishing turns
        // true only after more looper time.
        activity.onBackPressed();
        idle(200);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        activity.onBackPressed();
        idle(200);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertFalse(activity.isFinishing());
        idle(300);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void j20_offlineToastDialogWifiSettingsAndReloadOnReconnect() throws Exception {
        MainActivity activity = startApp();
        setOnline(false);
        // setOnline has already idled 100 ms, so the network toast must be the latest one by now.
        assertEquals(activity.getString(R.string.network_not_found), ShadowToast.getTextOfLatestToast());
        click(activity.getWindow().getDecorView(), R.id.iv_gift_home);
        // While offline, the gift icon starts the Wi-Fi settings for a result; the request code is
        // asserted as the fixed value the app uses.
        ShadowActivity.IntentForResult wifi = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, wifi.intent.getAction());
        assertEquals(115, wifi.requestCode);
        click(activity.getWindow().getDecorView(), R.id.llTitleToolbar);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        ViewPager pager = activity.findViewById(R.id.pager);
        // The adapter before reconnecting; a different object afterwards shows the pager was
        // rebuilt, not just refreshed.
        Object before = pager.getAdapter();
        setOnline(true);
        assertFalse(dialog.isShowing());
        assertNotSame(before, pager.getAdapter());
        waitFor("the reloaded page's weather", () -> text(currentPage(activity), R.id.tvTemperature).length() > 0);
    }

    @Test
    public void startedOfflineAsksForTheNetworkAgainUntilReconnectLocatesThePlace() throws Exception {
        // The network is off before the activity exists, so the first launch finds none; 1500 ms
        // covers the pager's delayed build.
        setOnline(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(1500);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        // Back from the Wi-Fi settings still offline: the dialog again
        ShadowActivity.IntentForResult wifi = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, wifi.intent.getAction());
        // Returning RESULT_CANCELED while still offline must bring up a new dialog rather than
        // reuse the first one.
        shadowOf(activity).receiveResult(wifi.intent, Activity.RESULT_CANCELED, null);
        idle(100);
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame(dialog, again);
        assertTrue(again.isShowing());
        // Online again with no place located yet: the place is located by IP
        setOnline(true);
        waitFor("the located place's weather", () -> text(currentPage(activity), R.id.tvTemperature).length() > 0);
    }

    @Test
    public void j21_adsNeverFillSoNoAdShowsAndTheRetriesStop() throws Exception {
        // Clearing the log first means the counts below cover only this test's ad lines.
        ShadowLog.clear();
        MainActivity activity = startApp();
        idle(2000);
        // Gift and full-screen ads: a load and 3 retries each; the home, detail and exit banners: one load each
        assertEquals(11, ShadowLog.getLogsForTag("Ads").size());
        // A further second with the count still at 11 shows that no more retries are made.
        idle(1000);
        assertEquals(11, ShadowLog.getLogsForTag("Ads").size());
        ViewPager pager = activity.findViewById(R.id.pager);
        pager.setCurrentItem(2);
        idle(300);
        pager.setCurrentItem(1);
        idle(300);
        click(currentPage(activity), R.id.llMoreDay);
        // Opening the detail must attach both banners, yet no AdView anywhere in the window may be
        // shown, since no ad ever fills.
        assertTrue(AppState.bannerAd.getParent() != null && AppState.fragmentBannerAd.getParent() != null);
        assertNoAdShown(activity.getWindow().getDecorView());
        activity.onBackPressed();
        idle(200);
        // The first back pops the detail; the second shows the exit dialog, whose view tree must
        // hold the exit banner.
        activity.onBackPressed();
        idle(200);
        assertTrue(AppState.exitAd.getParent() != null);
        assertNoAdShown(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    private static void assertNoAdShown(View view) {
        // A view fails only if it is an AdView and isShown, which also needs every ancestor
        // visible. The loop condition ends at once for views that are not ViewGroups, and
        // recursion covers every descendant.
        assertFalse(view instanceof AdView && view.isShown());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            assertNoAdShown(((ViewGroup) view).getChildAt(i));
        }
    }

    @Test
    public void j22_localeChangeRestartsTheActivity() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle(1500);
        // The locale broadcast may lead to started activities; this started() call only discards
        // them, so the later call sees the restart alone.
        app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        idle(100);
        started();
        Configuration config = new Configuration(app.getResources().getConfiguration());
        config.setLocale(Locale.FRANCE);
        // Changing the locale through the controller recreates the activity. The new instance must
        // ask to restart MainActivity with FLAG_ACTIVITY_CLEAR_TASK and must itself be finishing.
        controller.configurationChange(config);
        MainActivity recreated = controller.get();
        Intent restart = started();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(recreated.isFinishing());
    }

    @Test
    public void startedOnlineWithTheCurrentPlaceOffShowsTheSavedPlaceWithNoNetworkDialog() throws Exception {
        // With the current-location option off and one saved place, launch must leave no
        // AlertDialog showing; other kinds of dialog are not checked.
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", false, app);
        Address berlin = new Address("Berlin", false);
        berlin.setGeometry(new Geometry(new Location(52.52, 13.405)));
        Preference.addAddress(app, berlin);
        startApp();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) assertFalse(dialog instanceof AlertDialog && dialog.isShowing());
    }

    @Test
    public void afterAnUnlockBroadcastTheRadarDrawersLockToggleStillAsksBeforeTurningOff() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, app);
        click(drawer(startApp()), R.id.llWeatherRadar);
        RadarActivity radar = Robolectric.buildActivity(RadarActivity.class, started()).setup().get();
        idle(500);
        // The unlock broadcast arrives while the radar screen is open; the lock toggle tapped
        // afterwards must still bring up a confirmation.
        app.sendBroadcast(new Intent("com.weatherwidget.meteowether.unlock"));
        idle(100);
        // The latest dialog before the tap; a different, showing dialog after it proves the toggle
        // asked first.
        Dialog before = ShadowDialog.getLatestDialog();
        click(radar.findViewById(R.id.fr_navigation_menu_radar), R.id.tg_lock_screen);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertNotSame(before, ask);
        assertTrue(ask.isShowing());
    }
}
