/*
 * Robolectric tests of the home-screen widget, the ongoing and daily notifications, and the alarms
 * that repeat them. Robolectric records started services without running them, so runServices pops
 * each queued intent and runs those of one service class, and waitFor polls until background
 * fetches land. Expected temperatures and summaries are read back from the weather cache rather
 * than fixed, and server.requestCount(FORECAST) counts forecast requests, so tests can assert how
 * often the server was asked. clockAt changes the default time zone, and restoreZone puts it back
 * after each test. Tests that point the app at their own local HttpServer through a system
 * property stop it in a finally block.
 */
package com.brisatix.weather.forecast.network;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.brisatix.weather.forecast.network.activities.SettingActivity;
import com.brisatix.weather.forecast.network.activities.radar.RadarActivity;
import com.brisatix.weather.forecast.network.database.ApplicationModules;
import com.brisatix.weather.forecast.network.database.Preference;
import com.brisatix.weather.forecast.network.database.PreferenceHelper;
import com.brisatix.weather.forecast.network.helper.WeatherUtils;
import com.brisatix.weather.forecast.network.models.location.Address;
import com.brisatix.weather.forecast.network.models.location.Geometry;
import com.brisatix.weather.forecast.network.models.location.Location;
import com.brisatix.weather.forecast.network.models.weather.Currently;
import com.brisatix.weather.forecast.network.models.weather.WeatherEntity;
import com.brisatix.weather.forecast.network.service.AlarmService;
import com.brisatix.weather.forecast.network.service.NotificationService;
import com.brisatix.weather.forecast.network.service.WidgetService;
import com.brisatix.weather.forecast.network.service.WidgetTransService;
import com.brisatix.weather.forecast.network.widgets.WidgetProviderTrans;
import com.brisatix.weather.forecast.network.widgets.WidgetStateStore;
import com.weatherwidget.meteowether.R;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class WidgetAndNotificationTest extends AppHarness {
    private static final int FORECAST = 2; // the proxy's request type of a forecast
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Captured when the test instance is built, before any clockAt call, so restoreZone always has
     * the original zone.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @After
    public void restoreZone() {
        // Without this, a zone set by clockAt would shift the local clock of every later test in
        // the same process.
        TimeZone.setDefault(zone);
    }

    @Test
    public void widgetShowsPlaceStepsRefreshesAndOpensItsPlace() throws Exception {
        // London is saved before start, so it becomes the second place after Paris.
        Preference.addAddress(app, place("London,United Kingdom", 51.5074, -0.1278));
        ActivityController<MainActivity> home = start(); // Paris, located by IP, is the first place
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        // Creating the widget asks its provider to update, which queues WidgetTransService;
        // assertShows runs it.
        int id = shadowOf(manager).createWidget(WidgetProviderTrans.class, R.layout.view_widget_trans);
        assertShows(id, "Paris,France", 48.8566, 2.3522);
        click(id, R.id.iv_next_widget);
        assertShows(id, "London,United Kingdom", 51.5074, -0.1278);
        WeatherUtils.updateWidgets(app);
        assertShows(id, "London,United Kingdom", 51.5074, -0.1278);
        click(id, R.id.iv_next_widget); // wraps to the first place and back
        assertShows(id, "Paris,France", 48.8566, 2.3522);
        click(id, R.id.iv_previous_widget);
        assertShows(id, "London,United Kingdom", 51.5074, -0.1278);

        WeatherEntity cached = cache(51.5074, -0.1278); // half an hour later
        // Moving the update time back 31 minutes makes the cached London weather look old, so the
        // manual refresh must go to the server.
        cached.setUpdatedTime(cached.getUpdatedTime() - 31 * 60000L);
        ApplicationModules.getInstance().saveWeatherData(app, 51.5074, -0.1278, cached);
        // The count is taken before the click, so the wait below only passes on a new request.
        final int asked = server.requestCount(FORECAST);
        click(id, R.id.iv_refresh_widget);
        runServices(WidgetTransService.class);
        waitFor("the server asked again", () -> server.requestCount(FORECAST) > asked);

        // The widget's body opens SettingActivity first, which in turn starts MainActivity with
        // the widget's place.
        click(id, R.id.ll_widget);
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        home.pause().stop().destroy(); // the tap clears the task
        final MainActivity opened = Robolectric.buildActivity(MainActivity.class, shadowOf(setting).getNextStartedActivity()).setup().get();
        waitFor("the widget's place", () -> text(opened, R.id.tvTitle).equals("London,United Kingdom"));
        // Page 2 is London, the second place, since pages sit one after their place.
        assertEquals(2, opened.getViewPager().getCurrentItem());
    }

    @Test
    public void ongoingNotificationTogglePostsSchedulesAndRemoves() throws Exception {
        ActivityController<MainActivity> home = start();
        home.get().findViewById(R.id.tg_notifi_ongoing).performClick();
        runServices(NotificationService.class);
        // Notification id 1122 is the ongoing one; it appears only after the service's fetch
        // completes, hence the wait.
        waitFor("the ongoing notification", () -> shadowOf(notifications).getNotification(1122) != null);
        View shown = shadowOf(notifications).getNotification(1122).contentView.apply(app, null);
        Currently now = cache(48.8566, 2.3522).getCurrently();
        // The cache holds Fahrenheit, so celsius converts it: 50 °F gives (50 - 32) * 5 / 9 = 10,
        // shown as "10°C (summary)".
        assertEquals(celsius(now) + "°C (" + now.getSummary() + ")", text(shown, R.id.tv_temperature_second));
        assertEquals("Paris,France", text(shown, R.id.tv_address_second));
        // One repeating alarm, NotificationService with request code 0, every 1800000 ms, which is
        // 30 minutes.
        assertEquals(Arrays.asList("NotificationService/0 every 1800000"), scheduled());

        home.pause().stop().destroy(); // the next start (onStart) keeps one alarm and posts again
        notifications.cancelAll();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // After a restart, the alarm list still holds one entry, not two.
        assertEquals(Arrays.asList("NotificationService/0 every 1800000"), scheduled());
        runServices(NotificationService.class);
        waitFor("the notification again", () -> shadowOf(notifications).getNotification(1122) != null);
        again.findViewById(R.id.tg_notifi_ongoing).performClick();
        // Turning the toggle off cancels both the alarm and the posted notification.
        assertEquals(0, scheduled().size());
        assertNull(shadowOf(notifications).getNotification(1122));
    }

    @Test
    public void dailyToggleSchedulesThreeAlarmsAndTheHourNotifies() throws Exception {
        MainActivity home = start().get();
        separatePendingIntents();
        home.findViewById(R.id.tg_alarm).performClick();
        // Request codes 111 to 113, each repeating every 86400000 ms (24 h) at 6:00, 12:00 and
        // 18:00, with HOUR_OF_DAY matching the hour it fires.
        assertEquals(Arrays.asList("AlarmService/111 every 86400000 at 6:0 hour 6",
                "AlarmService/112 every 86400000 at 12:0 hour 12", "AlarmService/113 every 86400000 at 18:0 hour 18"), scheduled());

        // Sets the clock to 12:00:30 so the noon alarm fires on its own hour.
        clockAt(12, 0);
        // Firing sends the alarm's PendingIntent, which queues AlarmService for runServices.
        shadowOf(alarms).fireAlarm(alarm(112));
        runServices(AlarmService.class);
        waitFor("the daily notification", () -> shadowOf(notifications).getNotification(1100) != null);
        Notification daily = shadowOf(notifications).getNotification(1100);
        Currently now = cache(48.8566, 2.3522).getCurrently();
        // Daily notification id 1100 carries the place as its title and the same text format as
        // the ongoing one.
        assertEquals("Paris,France", daily.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(celsius(now) + "°C (" + now.getSummary() + ")", daily.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void dailyAlarmsNotifyOnlyAtTheirHourAndOnceWhenTheCacheIsStale() throws Exception {
        // Stores Paris as the saved address object that the alarm service reads, since no home
        // screen runs in this test.
        PreferenceHelper.saveObjectSPR(place("Paris,France", 48.8566, 2.3522), "KEY_OBJECT_ADDRESS", app);
        // 212 °F converts to 100 °C, and the "Stale" summary marks any notification drawn from
        // this entry.
        WeatherEntity stale = WeatherUtils.parseWeather("{\"currently\":{\"temperature\":212,\"summary\":\"Stale\"}}");
        // A 20-minute-old cache, which the asserts show is still refetched before notifying.
        stale.setUpdatedTime(System.currentTimeMillis() - 20 * 60000L);
        ApplicationModules.getInstance().saveWeatherData(app, 48.8566, 2.3522, stale);
        clockAt(12, 0); // at noon; the 6:00 and 18:00 alarms arrive off their hour (inexact delivery)
        Service service = Robolectric.buildService(AlarmService.class).create().get();
        for (int hour : new int[]{6, 18, 12})
            service.onStartCommand(new Intent(app, AlarmService.class).putExtra("HOUR_OF_DAY", hour), 0, hour);
        long end = System.currentTimeMillis() + 10000; // the noon alarm asks the server ...
        // Polls for up to 10 s until the first forecast request arrives.
        while (server.requestCount(FORECAST) == 0 && System.currentTimeMillis() < end)
            Thread.sleep(20);
        assertNull(shadowOf(notifications).getNotification(1100)); // ... and shows nothing stale
        waitFor("the daily notification", () -> shadowOf(notifications).getNotification(1100) != null);
        assertFalse(shadowOf(notifications).getNotification(1100).extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("Stale"));
        // Only the noon command asked the server; the off-hour 6 and 18 commands made no requests.
        assertEquals(1, server.requestCount(FORECAST));
    }

    @Test
    public void radarDrawerDailyAlarmsCarryTheirHour() throws Exception {
        // The radar is built without the home screen, so this toggle is the radar drawer's own.
        RadarActivity radar = Robolectric.buildActivity(RadarActivity.class).setup().get();
        radar.findViewById(R.id.tg_alarm).performClick();
        List<String> hours = new ArrayList<>();
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms())
            hours.add(shadowOf(alarm.operation).getRequestCode() + "=" + shadowOf(alarm.operation).getSavedIntent().getIntExtra("HOUR_OF_DAY", -1));
        // Sorted because the platform lists alarms by trigger time, and that order depends on the
        // time of day.
        Collections.sort(hours);
        assertEquals(Arrays.asList("111=6", "112=12", "113=18"), hours);
    }

    private ActivityController<MainActivity> start() throws Exception {
        final ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        // Ready once the pager has an adapter and the current page shows a temperature, which
        // means Paris's weather has already been fetched into the cache.
        waitFor("the home page's temperature", () -> home.get().getViewPager().getAdapter() != null
                && text(currentPage(home.get()), R.id.tvTemperature).length() > 0);
        return home;
    }

    private static Address place(String name, double lat, double lng) {
        // Only the formatted address and coordinates are set; the name is what the widget and
        // notifications display.
        Address address = new Address();
        address.setFormatted_address(name);
        address.setGeometry(new Geometry(new Location(lat, lng)));
        return address;
    }

    private WeatherEntity cache(double lat, double lng) {
        return ApplicationModules.getInstance().getWeatherData(app, lat, lng);
    }

    private static long celsius(Currently now) {
        // Converts the cached Fahrenheit value before rounding: 50.6 °F gives 18.6 * 5 / 9 =
        // 10.33, which rounds to 10.
        return Math.round((now.getTemperature() - 32) * 5 / 9);
    }

    /** The place's name and its cached forecast from the server, once the widget service has drawn them. */
    private void assertShows(final int id, final String name, double lat, double lng) throws Exception {
        final AppWidgetManager manager = AppWidgetManager.getInstance(app);
        // Services are run inside the poll because each widget update can queue a new service
        // intent; the wait ends once the address matches.
        waitFor(name + " on the widget", () -> {
            runServices(WidgetTransService.class);
            return text(shadowOf(manager).getViewFor(id), R.id.tv_address_widget).equals(name);
        });
        View widget = shadowOf(manager).getViewFor(id);
        Currently now = cache(lat, lng).getCurrently();
        // The widget rounds Fahrenheit before converting, so 50.6 °F becomes 51, then 19 * 5 / 9.0
        // = 10.56, shown as "11", where celsius would give 10.
        assertEquals("" + Math.round((Math.round(now.getTemperature()) - 32) * 5 / 9.0), text(widget, R.id.tv_temperature_widget));
        assertEquals("°C", text(widget, R.id.tv_temperature_type));
        assertEquals(now.getSummary(), text(widget, R.id.tv_summary_widget));
    }

    private void click(int id, int view) {
        // Clicks the view Robolectric rendered for the widget; the idle lets the queued work run.
        shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id).findViewById(view).performClick();
        idle(50);
    }

    private void runServices(Class<? extends Service> type) {
        // Each queued intent is consumed; intents for other service types are dropped, not
        // requeued.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
            if (intent.getComponent().getClassName().equals(type.getName()))
                Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    /** Each alarm as "service/request code every interval", with the hour it is set for and its HOUR_OF_DAY extra, by request code. */
    private List<String> scheduled() {
        List<String> list = new ArrayList<>();
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(alarm.triggerAtTime);
            // The regex strips the package, leaving the simple class name; the time and hour are
            // added only for alarms whose intent has HOUR_OF_DAY.
            list.add(intent.getComponent().getClassName().replaceAll(".*\\.", "") + "/" + shadowOf(alarm.operation).getRequestCode()
                    + " every " + alarm.interval + (intent.hasExtra("HOUR_OF_DAY") ? " at " + at.get(Calendar.HOUR_OF_DAY) + ":"
                    + at.get(Calendar.MINUTE) + " hour " + intent.getIntExtra("HOUR_OF_DAY", -1) : ""));
        }
        Collections.sort(list); // the platform lists them by time: an hour already past today comes tomorrow
        return list;
    }

    private ScheduledAlarm alarm(int requestCode) {
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms())
            if (shadowOf(alarm.operation).getRequestCode() == requestCode)
                return alarm;
        // Fails the test when no alarm has that code.
        throw new AssertionError("no alarm " + requestCode);
    }

    /** Android keeps its own copy of a PendingIntent's Intent; Robolectric keeps the caller's object,
     * which the drawer's cancelDailyAlarms passes for all three codes. */
    private void separatePendingIntents() {
        // Gives each of the three codes its own Intent object before the toggle runs.
        for (int code = 111; code <= 113; code++)
            PendingIntent.getService(app, code, new Intent(app, AlarmService.class), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** A time zone in which the device's clock reads hour:minute and 30 s now. */
    private static void clockAt(int hour, int minute) {
        // Offset is the wanted time of day minus the current UTC time of day: for 12:00:30
        // (43,230,000 ms) at 10:00 UTC (36,000,000 ms), it is 7,230,000 ms.
        long offset = ((hour * 60L + minute) * 60 + 30) * 1000 - System.currentTimeMillis() % 86400000L;
        // Folds the offset into [-12 h, +12 h); adding three half-days keeps the dividend
        // positive. For 6:00:30 at 20:00 UTC, -50,370,000 becomes 36,030,000, which is +10 h 0 min
        // 30 s.
        offset = (offset + 3 * 43200000L) % 86400000L - 43200000L;
        // The cast fits an int because the offset is at most 12 h in ms.
        TimeZone.setDefault(new SimpleTimeZone((int) offset, "device"));
    }

    @Test
    public void widgetRefreshesWeatherOlderThanItsHourlyForecast() throws Exception {
        // Turning off the current location leaves London as the only place shown.
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", false, app);
        Preference.addAddress(app, place("London,United Kingdom", 51.5074, -0.1278));
        // Three days back, in seconds, as the forecast JSON uses.
        long then = System.currentTimeMillis() / 1000 - 3 * 86400; // kept from three days ago
        WeatherEntity old = WeatherUtils.parseWeather("{\"currently\":{\"time\":" + then + ",\"summary\":\"Old\"},"
                + "\"hourly\":{\"data\":[{\"time\":" + then + ",\"summary\":\"Old\"}]}}");
        // Update time is in milliseconds, so the seconds value is scaled.
        old.setUpdatedTime(then * 1000);
        ApplicationModules.getInstance().saveWeatherData(app, 51.5074, -0.1278, old);
        final AppWidgetManager manager = AppWidgetManager.getInstance(app);
        final int id = shadowOf(manager).createWidget(WidgetProviderTrans.class, R.layout.view_widget_trans);
        waitFor("the new forecast on the widget", () -> {
            runServices(WidgetTransService.class);
            // The cache must hold a new summary, and the widget must show that same one, not
            // merely some non-old text.
            String summary = cache(51.5074, -0.1278).getCurrently().getSummary();
            return !summary.equals("Old") && text(shadowOf(manager).getViewFor(id), R.id.tv_summary_widget).equals(summary);
        });
        assertShows(id, "London,United Kingdom", 51.5074, -0.1278);
    }

    @Test
    public void widgetServicesAskForTheIpPlaceOnceWhenItsAnswerHasNoCoordinates() throws Exception {
        final AtomicInteger asked = new AtomicInteger();
        HttpServer ipfind = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Answers every lookup with empty coordinates and counts each request.
        ipfind.createContext("/me", exchange -> { // a place without coordinates
            byte[] body = "{\"country_code\":\"\",\"city\":\"\",\"latitude\":\"\",\"longitude\":\"\"}".getBytes("UTF-8");
            asked.incrementAndGet();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        ipfind.start();
        // Set before any service starts, so their IP lookup reaches this local server.
        System.setProperty("weather.ipfind.url", "http://127.0.0.1:" + ipfind.getAddress().getPort() + "/me");
        Address here = new Address();
        // Marks the address as the current place, so the services must look it up by IP.
        here.isCurrentAddress = true;
        try {
            for (Class<? extends Service> type : Arrays.asList(WidgetTransService.class, WidgetService.class)) {
                // Counted per service, so each service is held to exactly one lookup.
                final int before = asked.get();
                Robolectric.buildService(type, new Intent(app, type).putExtra("WIDGET_REFRESH", "WIDGET_REFRESH")
                        .putExtra("ADDRESS_ENTITY", here)).create().startCommand(0, 1);
                waitFor("the IP place", () -> asked.get() > before);
                // The 1.5 s idle leaves room for a repeat lookup, which the next assert would
                // catch.
                idle(1500);
                assertEquals(type.getSimpleName(), before + 1, asked.get());
            }
        } finally {
            // Stopping in finally frees the port even when an assert fails.
            ipfind.stop(0);
        }
    }

    @Test
    public void widgetAsksAFailingServerOnceForItsOldWeather() throws Exception {
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", false, app);
        Preference.addAddress(app, place("London,United Kingdom", 51.5074, -0.1278));
        long now = System.currentTimeMillis() / 1000;
        // The current reading is 2 h old, while the single hourly entry is for now.
        WeatherEntity old = WeatherUtils.parseWeather("{\"currently\":{\"time\":" + (now - 7200) + ",\"summary\":\"Old\"},"
                + "\"hourly\":{\"data\":[{\"time\":" + now + ",\"summary\":\"Old\"}]}}");
        // Updated 40 minutes ago, old enough that the widget fetches again.
        old.setUpdatedTime(System.currentTimeMillis() - 40 * 60000L);
        ApplicationModules.getInstance().saveWeatherData(app, 51.5074, -0.1278, old);
        final AtomicInteger asked = new AtomicInteger();
        HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        failing.createContext("/api.php", exchange -> {
            asked.incrementAndGet();
            // A length of -1 makes HttpServer send the 500 with no body.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        failing.start();
        System.setProperty("weather.proxy.url", "http://127.0.0.1:" + failing.getAddress().getPort() + "/api.php");
        try {
            final AppWidgetManager manager = AppWidgetManager.getInstance(app);
            int id = shadowOf(manager).createWidget(WidgetProviderTrans.class, R.layout.view_widget_trans);
            waitFor("the forecast asked", () -> {
                runServices(WidgetTransService.class);
                return asked.get() > 0;
            });
            // Twenty more service runs over about 2 s must not repeat the failed request.
            for (int i = 0; i < 20; i++) {
                runServices(WidgetTransService.class);
                idle(100);
            }
            assertEquals(1, asked.get());

            click(id, R.id.iv_refresh_widget); // asked again by hand, the spinner ends with the failure
            // Right after the click, the spinner is showing.
            assertEquals(View.VISIBLE, shadowOf(manager).getViewFor(id).findViewById(R.id.iv_refresh_widget_animation).getVisibility());
            runServices(WidgetTransService.class);
            // The manual refresh makes the second request, and the failure's redraw hides the
            // spinner.
            waitFor("the failure's redraw", () -> asked.get() == 2 && shadowOf(manager).getViewFor(id)
                    .findViewById(R.id.iv_refresh_widget_animation).getVisibility() == View.GONE);
        } finally {
            failing.stop(0);
            WidgetStateStore.refreshingAddresses.clear(); // kept by the process, as the next test's app would not
        }
    }
}
