/*
 * Checks that the forecast views show the proxy server's data, by fetching the same forecast
 * straight from the server and formatting it as the app should. Times go on the place's own zone,
 * temperatures are converted from Fahrenheit to Celsius and rounded, and wind, humidity and
 * pressure are rounded. The device zone is moved elsewhere before each test and restored after, so
 * matching times show the app formats in the forecast's zone, not the device's. Rows are read from
 * RecyclerViews by laid-out child index and from ListViews through their adapters. Unit and
 * time-format toggles are checked on the open page, across a restart, from the radar drawer and on
 * the open daily list.
 */
package com.brisatix.weather.forecast.network;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.brisatix.weather.forecast.network.activities.radar.RadarActivity;
import com.brisatix.weather.forecast.network.database.Preference;
import com.brisatix.weather.forecast.network.models.location.Address;
import com.brisatix.weather.forecast.network.models.location.Geometry;
import com.brisatix.weather.forecast.network.models.location.Location;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.weatherwidget.meteowether.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Locale;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Hourly strip and list, daily lists, a chosen day's hours, unit and time toggles. */
public class ForecastAndUnitsTest extends AppHarness {
    private final TimeZone deviceZone = TimeZone.getDefault();

    @Before
    public void deviceClockElsewhere() { // the place (Paris, by IP) keeps its own clock whatever the device's zone
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(deviceZone);
    }

    private static void savePlace(String name, double lat, double lng) {
        Address address = new Address(name, false);
        address.setGeometry(new Geometry(new Location(lat, lng)));
        Preference.addAddress(RuntimeEnvironment.getApplication(), address);
    }

    /** The server's forecast now (type 2), fetched and decoded here, not through the app. */
    private JsonObject forecast(double lat, double lng) throws Exception {
        // The query is URL-safe Base64 without padding so it can sit in the param value. The reply
        // body is decoded with the standard Base64 decoder before it is parsed as JSON.
        String param = Base64.getUrlEncoder().withoutPadding().encodeToString(("version=1&type=2&app_id=t&request="
                + "https://api.forecast.io/forecast/k/" + lat + "," + lng).getBytes(StandardCharsets.UTF_8));
        try (InputStream in = new URL(server.proxyUrl() + "?param=" + param).openStream()) {
            return new JsonParser().parse(new String(Base64.getDecoder().decode(in.readAllBytes()),
                    StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    private static JsonObject point(JsonObject forecast, String block, int i) {
        // Throws if the block is missing or if i is past the end of its data array.
        return forecast.getAsJsonObject(block).getAsJsonArray("data").get(i).getAsJsonObject();
    }

    /** A point's time on the place's clock. */
    private static String clock(JsonObject forecast, JsonObject point, String pattern) {
        // The point's epoch seconds are placed in the forecast's own timezone, so the device
        // default zone never enters; Locale.US fixes the AM/PM text.
        return DateTimeFormatter.ofPattern(pattern, Locale.US).format(Instant.ofEpochSecond(point.get("time").getAsLong())
                .atZone(ZoneId.of(forecast.get("timezone").getAsString())));
    }

    private static String celsius(JsonObject point, String field) {
        // Converts Fahrenheit to Celsius and rounds half up. For example, 68 gives (68-32)*5/9 =
        // 20, 50 gives 10, and 33 gives 0.56, shown as 1.
        return String.valueOf(Math.round((point.get(field).getAsDouble() - 32) * 5 / 9));
    }

    private static View row(View page, int list, int i) {
        // getChildAt covers only the rows currently laid out and returns null past them, which is
        // what the Berlin test waits on.
        return ((RecyclerView) page.findViewById(list)).getChildAt(i);
    }

    private static View listRow(android.support.v4.app.Fragment screen, int id, int i) {
        ListView list = screen.getView().findViewById(id);
        // Building the row through the adapter with no convertView gives a fresh view for any
        // index, whether or not the list has laid it out.
        return list.getAdapter().getView(i, null, list);
    }

    private static int count(android.support.v4.app.Fragment screen, int id) {
        return ((ListView) screen.getView().findViewById(id)).getAdapter().getCount();
    }

    private static void click(View view) {
        view.performClick();
        idle(100);
    }

    /** The strip's row of the server's first hour: the app asked a moment earlier, maybe in the hour before. */
    private static View firstHour(View page, JsonObject forecast, String pattern) {
        // Case is ignored so 12-hour patterns match whatever AM/PM case the strip uses. When row 0
        // differs from the server's first hour, the strip is taken to start an hour earlier and
        // row 1 is used.
        boolean same = text(row(page, R.id.rvHour, 0), R.id.tvHourItem).equalsIgnoreCase(clock(forecast, point(forecast, "hourly", 0), pattern));
        return row(page, R.id.rvHour, same ? 0 : 1);
    }

    private JsonObject paris() throws Exception {
        return forecast(48.8566, 2.3522);
    }

    @Test
    public void hourlyStripAndMoreHoursShowTheServersHoursOnThePlacesClock() throws Exception {
        MainActivity home = startApp();
        JsonObject forecast = paris(), hour = point(forecast, "hourly", 0);
        View page = currentPage(home);
        View first = firstHour(page, forecast, "HH:mm");
        assertEquals(clock(forecast, hour, "HH:mm"), text(first, R.id.tvHourItem));
        assertEquals(celsius(hour, "temperature"), text(first, R.id.tvTemperature));
        click(page.findViewById(R.id.llMoreHour));
        // The strip's index of the matched row is reused as the list index, so both lists must
        // start at the same hour.
        assertEquals(48, count(home.hourlyForecastFragment, R.id.lvHour));
        int i = ((RecyclerView) page.findViewById(R.id.rvHour)).indexOfChild(first);
        assertEquals(clock(forecast, hour, "HH:mm"), text(listRow(home.hourlyForecastFragment, R.id.lvHour, i), R.id.tvTimeHour));
    }

    @Test
    public void moreDaysAndADayRowOpenTheEightDaysWithMinMaxWindHumidityPressure() throws Exception {
        MainActivity home = startApp();
        JsonObject day = point(paris(), "daily", 0);
        click(currentPage(home).findViewById(R.id.llMoreDay));
        assertEquals(8, count(home.dailyForecastFragment, R.id.lvDay));
        View row = listRow(home.dailyForecastFragment, R.id.lvDay, 0);
        assertEquals(celsius(day, "temperatureMax"), text(row, R.id.tvMaxTemperature));
        assertEquals(celsius(day, "temperatureMin"), text(row, R.id.tvMinTemperature));
        // windSpeed is shown as received, rounded, in mi/h. Humidity is a fraction, so 0.73 shows
        // as "Humidity: 73%".
        assertEquals("Wind speed: " + Math.round(day.get("windSpeed").getAsDouble()) + " mi/h", text(row, R.id.tvWidSpeed));
        assertEquals("Humidity: " + Math.round(day.get("humidity").getAsDouble() * 100) + "%", text(row, R.id.tvHumidity));
        assertEquals("Pressure: " + Math.round(day.get("pressure").getAsDouble()) + " hPa", text(row, R.id.tvPressure));
        home.onBackPressed();
        idle(100);
        // With the field cleared, the next assertion passes only if tapping day row 3 assigns a
        // daily fragment again.
        home.dailyForecastFragment = null;
        click(row(currentPage(home), R.id.rvDay, 3));
        assertEquals(8, count(home.dailyForecastFragment, R.id.lvDay));
    }

    /** Taps the date of the page's second day and waits for that day's hours. */
    private static void openTomorrow(final MainActivity home) throws Exception {
        click(row(currentPage(home), R.id.rvDay, 1).findViewById(R.id.tvDayItem));
        // The adapter becomes non-null only once the day's hours have arrived, so the wait covers
        // the request.
        waitFor("the day's hours", () -> ((ListView) home.hourlyWeatherFragment.getView().findViewById(R.id.lvHour))
                .getAdapter() != null);
    }

    @Test
    public void aDaysDateShowsItsHoursFromTheTimeMachineRequestThenFromTheCache() throws Exception {
        MainActivity home = startApp();
        JsonObject forecast = paris(), day = point(forecast, "daily", 1);
        openTomorrow(home);
        // The count is 1 after the first opening; it is still 1 after the second, which shows the
        // cache served the day.
        assertEquals(1, server.requestCount(5));
        ZonedDateTime midnight = Instant.ofEpochSecond(day.get("time").getAsLong()).atZone(ZoneId.of("Europe/Paris"));
        // This is 24 on most days, and 23 or 25 when the day contains a daylight-saving change in
        // Paris.
        int hours = (int) Duration.between(midnight, midnight.plusDays(1)).toHours();
        assertEquals(hours, count(home.hourlyWeatherFragment, R.id.lvHour));
        View first = listRow(home.hourlyWeatherFragment, R.id.lvHour, 0);
        assertEquals("00:00", text(first, R.id.tvTimeHour));
        for (int i = 0; i < 48; i++) { // the same hour in the 48 hours of the type-2 forecast
            // Only the hourly point whose time equals the day's start is compared; if none of the
            // 48 matches, no temperature is checked.
            if (point(forecast, "hourly", i).get("time").equals(day.get("time")))
                assertEquals(celsius(point(forecast, "hourly", i), "temperature"), text(first, R.id.tvTemperature));
        }
        home.onBackPressed();
        idle(100);
        openTomorrow(home);
        assertEquals(hours, count(home.hourlyWeatherFragment, R.id.lvHour));
        assertEquals(1, server.requestCount(5));
    }

    @Test
    public void aDayOfAnotherPlaceInTheSameZoneIsFetchedNotTakenFromTheFirstPlacesCache() throws Exception {
        // Saved before launch so the pager holds Berlin, expected at index 2. Berlin shares
        // Paris's zone, so a second request is needed to show its day was fetched and not served
        // from Paris's cached day.
        savePlace("Berlin", 52.52, 13.405);
        final MainActivity home = startApp();
        openTomorrow(home);
        home.onBackPressed();
        ((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(2);
        // Waits for the Berlin page to lay out its second day row, since row returns null until it
        // has.
        waitFor("Berlin's days", () -> row(currentPage(home), R.id.rvDay, 1) != null);
        openTomorrow(home);
        waitFor("Berlin's day asked of the server", () -> server.requestCount(5) == 2);
    }

    @Test
    public void drawerTogglesChangeTheOpenPageAtOnceAndSurviveARestart() throws Exception {
        MainActivity home = startApp();
        JsonObject forecast = paris();
        View page = currentPage(home);
        // With Fahrenheit on, the max shows the server's value rounded, with no conversion.
        click(home.findViewById(R.id.tgTemperature));
        assertEquals("F", text(page, R.id.tvTypeTemperature));
        assertEquals(String.valueOf(Math.round(point(forecast, "daily", 0).get("temperatureMax").getAsDouble())),
                text(row(page, R.id.rvDay, 0), R.id.tvMaxTemperature));
        click(home.findViewById(R.id.tgDistance));
        assertEquals("km/h", text(page, R.id.tvSpeed));
        assertTrue(text(page, R.id.tvPrecipitation).endsWith(" mm"));
        click(home.findViewById(R.id.tg_time_format_menu));
        String twelve = clock(forecast, point(forecast, "hourly", 0), "hh:mm a").toLowerCase(Locale.US);
        assertEquals(twelve, text(firstHour(page, forecast, "hh:mm a"), R.id.tvHourItem).toLowerCase(Locale.US));

        // A second startApp builds a new activity. The units and 12-hour format must come back
        // from what the first one stored, and the three toggles must be checked.
        MainActivity again = startApp();
        page = currentPage(again);
        assertEquals("F", text(page, R.id.tvTypeTemperature));
        assertEquals("km/h", text(page, R.id.tvSpeed));
        assertEquals(twelve, text(firstHour(page, forecast, "hh:mm a"), R.id.tvHourItem).toLowerCase(Locale.US));
        for (int id : new int[]{R.id.tgTemperature, R.id.tgDistance, R.id.tg_time_format_menu})
            assertTrue(((ToggleButton) again.findViewById(id)).isChecked());
    }

    @Test
    public void aToggleInTheRadarsDrawerReachesTheHomeDrawerAndPage() throws Exception {
        MainActivity home = startApp();
        View page = currentPage(home);
        click(page.findViewById(R.id.tv_overlay_web_radar));
        Activity radar = Robolectric.buildActivity(RadarActivity.class,
                shadowOf(home).getNextStartedActivityForResult().intent).setup().get();
        click(radar.findViewById(R.id.tg_time_format_menu));
        click(radar.findViewById(R.id.tgTemperature));
        assertTrue(((ToggleButton) home.findViewById(R.id.tg_time_format_menu)).isChecked());
        assertTrue(((ToggleButton) home.findViewById(R.id.tgTemperature)).isChecked());
        // Two-digit time followed by AM or PM confirms the home page redrew after the radar
        // drawer's toggle.
        assertTrue(text(row(page, R.id.rvHour, 0), R.id.tvHourItem).matches("\\d\\d:\\d\\d (AM|PM)"));
        assertEquals("F", text(page, R.id.tvTypeTemperature));
    }

    @Test
    public void theMinuteTickRedrawsTheHomeClock() throws Exception {
        MainActivity home = startApp();
        TextView clock = currentPage(home).findViewById(R.id.tvHour);
        // Blanking the clock first means the assertion passes only if the tick redrew it.
        clock.setText("");
        home.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        idle(100);
        assertTrue(clock.getText().toString().matches("\\d\\d:\\d\\d"));
    }

    @Test
    public void theDistanceToggleRedrawsTheOpenDailyList() throws Exception {
        MainActivity home = startApp();
        JsonObject day = point(paris(), "daily", 0);
        click(currentPage(home).findViewById(R.id.llMoreDay));
        click(home.findViewById(R.id.tgDistance));
        // Converts mi/h to km/h; for example, 10 mi/h gives 16.09, shown as 16.
        assertEquals("Wind speed: " + Math.round(day.get("windSpeed").getAsDouble() * 1.609344) + " km/h",
                text(listRow(home.dailyForecastFragment, R.id.lvDay, 0), R.id.tvWidSpeed));
    }
}
