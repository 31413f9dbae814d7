/*
 * Drives the app's home screen end to end under Robolectric against the harness's local weather
 * proxy server, and checks what the pages show against what that server answers. Each test starts
 * the app with startApp or home, acts on it through helpers that fake swipes, pulls and network
 * state, then reads views by id. assertShowsServerWeather is the shared check: it reads the
 * forecast time the app cached, asks the server for that same forecast, and converts units the way
 * the page should. The default time zone is set before each test and restored after it. pointAt
 * changes the proxy and lookup addresses through system properties for the tests that need a
 * server that never answers.
 */
package com.brisatix.weather.forecast.network;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.brisatix.weather.forecast.network.database.ApplicationModules;
import com.brisatix.weather.forecast.network.database.Preference;
import com.brisatix.weather.forecast.network.database.PreferenceHelper;
import com.brisatix.weather.forecast.network.models.location.Address;
import com.brisatix.weather.forecast.network.models.location.Geometry;
import com.brisatix.weather.forecast.network.models.location.Location;
import com.brisatix.weather.forecast.network.models.weather.WeatherEntity;
import com.brisatix.weather.forecast.network.network.VolleyRequester;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.weatherwidget.meteowether.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Base64;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import weatherproxy.WeatherProxyServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Weather of a place, pull to refresh, swipe between places, locate by IP. */
public class HomeWeatherTest extends AppHarness {
    /**
     * Sixteen compass points clockwise from north, one for each 22.5 degrees;
     * assertShowsServerWeather indexes it with the bearing divided by 22.5, rounded and wrapped by
     * 16.
     */
    private static final String[] COMPASS = {"N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE",
            "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW"};
    /**
     * Read when JUnit creates the test instance, before deviceInParis changes the zone, so
     * restoreZone can put back the zone the runner started with.
     */
    private final TimeZone deviceZone = TimeZone.getDefault();
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void deviceInParis() {
        // The user is where ipfind puts 127.0.0.1 (the server's default city, Paris)
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
    }

    /**
     * Without this, the Paris zone would stay set for any later test run in the same JVM.
     */
    @After
    public void restoreZone() {
        TimeZone.setDefault(deviceZone);
    }

    @Test
    public void firstStartFindsPlaceByIpAndShowsTheServersWeather() throws Exception {
        // Nothing is saved before this start, so the place has to come from the IP lookup: exactly
        // one request of type 1 and one IPFIND request must reach the server.
        MainActivity main = startApp();
        assertEquals("Paris,France", text(main, R.id.tvTitle));
        assertEquals(1, server.requestCount(1));
        assertEquals(1, server.requestCount(WeatherProxyServer.IPFIND));
        assertShowsServerWeather(currentPage(main), 48.8566, 2.3522);
    }

    @Test
    public void swipeShowsTheSecondPlaceWithItsOwnWeatherAndLoops() throws Exception {
        // A returning user: the app knows the current place (no lookup, one pager set-up) and Tokyo is saved
        PreferenceHelper.saveObjectSPR(place("Paris,France", 48.8566, 2.3522), "KEY_OBJECT_ADDRESS", context);
        Preference.addAddress(context, place("Tokyo, Japan", 35.6762, 139.6503));
        MainActivity main = home();
        // The place is already saved, so no request of type 1 may reach the server.
        assertEquals(0, server.requestCount(1));
        final ViewPager pager = main.findViewById(R.id.pager);
        assertEquals(5, pager.getAdapter().getCount()); // Paris, Tokyo, the ad page and the two loop copies
        assertEquals("Paris,France", text(main, R.id.tvTitle));
        // The page beside the shown one loads its own place as it is made
        waitFor("the next page's weather", new Callable<Boolean>() {
            public Boolean call() {
                return text(page(pager, 2), R.id.tvTemperature).length() > 0;
            }
        });
        assertShowsServerWeather(page(pager, 2), 35.6762, 139.6503);
        // A negative drag moves toward the next page; swipe also idles long enough for the pager
        // to settle.
        swipe(pager, -400);
        // The positions, as the later asserts show, are 0 copy of the ad page, 1 Paris, 2 Tokyo, 3
        // ad page, 4 copy of Paris, so one drag from Paris lands on 2.
        assertEquals(2, pager.getCurrentItem());
        assertEquals("Tokyo, Japan", text(main, R.id.tvTitle));
        assertShowsServerWeather(currentPage(main), 35.6762, 139.6503);
        swipe(pager, -400);
        swipe(pager, -400); // past the ad page onto the copy of Paris, which hands over to Paris
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Paris,France", text(main, R.id.tvTitle));
        swipe(pager, 400); // back onto the copy of the ad page, which hands over to the ad page
        assertEquals(3, pager.getCurrentItem());
        // The ad page hides the weather block, and this is how the test tells it apart from a
        // place page.
        assertEquals(View.GONE, currentPage(main).findViewById(R.id.ll_home_weather).getVisibility());
    }

    @Test
    public void pullToRefreshAsksTheServerAgain() throws Exception {
        MainActivity main = home();
        // Baseline count taken before any pull. The first pull comes while the cached answer is
        // still fresh, so the count must not move.
        final int asked = server.requestCount(2);
        pull(currentPage(main));
        idle(500);
        assertEquals("an answer of the last 15 minutes is used again", asked, server.requestCount(2));
        // age moves the cached entity back 16 minutes, past the 15-minute reuse window named in
        // the message above, so the next pull has to ask the server once more.
        age(48.8566, 2.3522);
        pull(currentPage(main));
        waitFor("a new forecast", new Callable<Boolean>() {
            public Boolean call() {
                return server.requestCount(2) == asked + 1;
            }
        });
        idle(500);
        // The spinner that pull turned on must be off again once the new answer has been handled.
        assertFalse(((SwipeRefreshLayout) currentPage(main).findViewById(R.id.swipe_refresh_layout)).isRefreshing());
        assertShowsServerWeather(currentPage(main), 48.8566, 2.3522);
    }

    @Test
    public void withTheNetworkOffTheCodesOwnMessagesShow() throws Exception {
        MainActivity main = home();
        int asked = server.requestCount(2);
        // Only the shadow connectivity state changes and the server stays up, so an unchanged
        // request count shows the app checked the network before it asked.
        network(false);
        // Ageing the cache means a request would have been made if the network were up, so the
        // missing request is due to the network check alone.
        age(48.8566, 2.3522);
        pull(currentPage(main));
        assertEquals(main.getString(R.string.network_not_found), ShadowToast.getTextOfLatestToast());
        assertEquals(asked, server.requestCount(2));
        assertFalse(((SwipeRefreshLayout) currentPage(main).findViewById(R.id.swipe_refresh_layout)).isRefreshing());
        Robolectric.buildActivity(MainActivity.class).setup(); // started again while offline
        idle(1500);
        // shows searches the latest dialog's whole view tree for a text view holding the settings
        // message exactly.
        assertTrue(shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), main.getString(R.string.msg_network_setttings)));
    }

    @Test
    public void aServerThatDoesNotAnswerIsGivenUpAfterTenSecondsAndAskedAgain() throws Exception {
        // Closing the socket at the end of the block also ends its accept loop and its writer
        // loops, because both check isClosed.
        try (ServerSocket silent = neverFinishing()) {
            // Both the forecast proxy and the IP lookup now point at a server that starts each
            // response and never finishes it.
            pointAt("http://127.0.0.1:" + silent.getLocalPort());
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            idle(1500);
            // Moving the main looper ten seconds forward reaches the request timeout, and the test
            // then expects the lookup failure toast.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            assertEquals("Detect current location failed.", ShadowToast.getTextOfLatestToast());
            // The server answers again and the network comes back: the lookup starts over, key first
            pointAt("http://127.0.0.1:" + server.getPort());
            // The connectivity broadcast, sent once the address points at the live server again,
            // is what makes the lookup run again.
            context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            final ViewPager pager = main.findViewById(R.id.pager);
            waitFor("the found place's pages", new Callable<Boolean>() {
                public Boolean call() {
                    // Four pages means the found place and the ad page, each with its loop copy.
                    return pager.getAdapter().getCount() == 4;
                }
            });
            assertEquals(1, server.requestCount(1));
            swipe(pager, -400);
            assertEquals("Paris,France", text(main, R.id.tvTitle));
            // A forecast that never comes: the refresh gives up after 10 s
            pointAt("http://127.0.0.1:" + silent.getLocalPort());
            age(48.8566, 2.3522);
            pull(currentPage(main));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            // After the ten seconds the refresh must have given up and switched off the spinner,
            // even though no answer ever came.
            assertFalse(((SwipeRefreshLayout) currentPage(main).findViewById(R.id.swipe_refresh_layout)).isRefreshing());
        }
    }

    /**
     * Rebuilds every expected text from the raw server answer for the exact forecast time the app
     * cached, so both sides read the same data. Temperatures go from Fahrenheit through celsius.
     * Wind stays in mph. Humidity is a fraction shown as a percent, so 0.63 becomes 63%. Pressure
     * is rounded and followed by hPa. Sunrise, sunset and the clock use the answer's own UTC
     * offset, not the device zone.
     */
    private void assertShowsServerWeather(View page, double lat, double lng) throws Exception {
        // The app's cached currently.time is the time to ask for; a forecast asked for any other
        // time could differ from what the page shows.
        long time = ApplicationModules.getInstance().getWeatherData(context, lat, lng).getCurrently().getTime();
        JsonObject answer = serverForecast(lat, lng, time);
        JsonObject now = answer.getAsJsonObject("currently");
        JsonObject today = answer.getAsJsonObject("daily").getAsJsonArray("data").get(0).getAsJsonObject();
        // offset is given in hours and may be a fraction: 5.5 becomes 19800 seconds, which is
        // +05:30.
        ZoneOffset offset = ZoneOffset.ofTotalSeconds((int) Math.round(answer.get("offset").getAsDouble() * 3600));
        assertEquals(celsius(now, "temperature"), Integer.parseInt(text(page, R.id.tvTemperature)));
        assertEquals("C", text(page, R.id.tvTypeTemperature));
        assertEquals(String.valueOf(celsius(today, "temperatureMin")), text(page, R.id.tvMinTemperature));
        assertEquals(String.valueOf(celsius(today, "temperatureMax")), text(page, R.id.tvMaxTemperature));
        assertEquals(now.get("summary").getAsString(), text(page, R.id.tvSummary));
        assertEquals(String.valueOf(Math.round(now.get("windSpeed").getAsDouble())), text(page, R.id.tvWindSpeed));
        assertEquals("mph", text(page, R.id.tvSpeed));
        // For example, bearing 200 gives 8.89, which rounds to 9, so SSW. Bearing 350 gives 15.56,
        // which rounds to 16, and % 16 wraps it to N.
        assertEquals(COMPASS[(int) Math.round(now.get("windBearing").getAsDouble() / 22.5) % 16], text(page, R.id.tvWind));
        assertEquals(Math.round(now.get("humidity").getAsDouble() * 100) + "%", text(page, R.id.tvHumidity));
        assertEquals(Math.round(now.get("pressure").getAsDouble()) + " hPa", text(page, R.id.tvPressure));
        // sunriseTime and sunsetTime are in seconds, so they are scaled to milliseconds for clock.
        assertEquals(clock(today.get("sunriseTime").getAsLong() * 1000, offset), text(page, R.id.tvSunrise));
        assertEquals(clock(today.get("sunsetTime").getAsLong() * 1000, offset), text(page, R.id.tvSunset));
        long ms = System.currentTimeMillis();
        // The page's clock was set some time before this read, so the current minute or either of
        // the two before it is accepted.
        assertTrue(Arrays.asList(clock(ms, offset), clock(ms - 60000, offset), clock(ms - 120000, offset)).contains(text(page, R.id.tvHour)));
    }

    /**
     * Builds an Address with only a name and coordinates, the same shape the tests save through
     * PreferenceHelper and Preference.
     */
    private static Address place(String name, double lat, double lng) {
        Address address = new Address(name, false);
        address.setGeometry(new Geometry(new Location(lat, lng)));
        return address;
    }

    /** The app as it starts, once its second pager set-up (1 s after the start) is done. */
    private MainActivity home() throws Exception {
        MainActivity main = startApp();
        // 1500 ms leaves some margin past the one-second delay of the second pager set-up.
        idle(1500);
        return main;
    }

    private static View page(ViewPager pager, int position) {
        // Gets the page fragment at that position through the pager's adapter and returns its
        // view, which can be null if the fragment has no view.
        return ((Fragment) pager.getAdapter().instantiateItem(pager, position)).getView();
    }

    private static long celsius(JsonObject point, String field) {
        // Converts Fahrenheit to whole Celsius, rounding half up. 50 F gives 10, and 33 F gives
        // 0.56, which rounds to 1.
        return Math.round((point.get(field).getAsDouble() - 32) * 5 / 9);
    }

    private static String clock(long ms, ZoneOffset offset) {
        // Formats an epoch-millisecond instant as 24-hour HH:mm at a fixed offset. For example, 0
        // ms at +01:00 gives 01:00.
        return DateTimeFormatter.ofPattern("HH:mm").format(Instant.ofEpochMilli(ms).atOffset(offset));
    }

    /** The forecast for that time, asked of the server as the proxy protocol asks it (type 5). */
    private JsonObject serverForecast(double lat, double lng, long time) throws Exception {
        // Coordinates and time are joined by commas at the end of the request path inside the
        // parameter string.
        String param = "version=1&type=5&app_id=test&request=https://api.forecast.io/forecast/K/" + lat + "," + lng + "," + time;
        // The whole parameter string is sent Base64url-encoded, without padding, as the single
        // param query value.
        URL url = new URL(server.proxyUrl() + "?param="
                + Base64.getUrlEncoder().withoutPadding().encodeToString(param.getBytes(StandardCharsets.UTF_8)));
        byte[] body = url.openStream().readAllBytes();
        // The body comes back Base64-encoded. The MIME decoder skips line breaks in it, and the
        // decoded UTF-8 text is parsed as one JSON object.
        return new JsonParser().parse(new String(Base64.getMimeDecoder().decode(body), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** Makes the saved answer 16 minutes old, as if the user came back later. */
    private void age(double lat, double lng) {
        WeatherEntity saved = ApplicationModules.getInstance().getWeatherData(context, lat, lng);
        saved.setUpdatedTime(saved.getUpdatedTime() - 16 * 60000);
        // Saved back under the same coordinates, so the app's next refresh reads the aged entity.
        ApplicationModules.getInstance().saveWeatherData(context, lat, lng, saved);
    }

    /** A finger drag of dx pixels across the pager, then release. */
    private static void swipe(ViewPager pager, float dx) {
        pager.beginFakeDrag();
        // Ten steps of dx/10, each followed by a short idle, so the pager sees a gradual drag
        // rather than a single jump.
        for (int i = 0; i < 10; i++) {
            pager.fakeDragBy(dx / 10);
            idle(20);
        }
        pager.endFakeDrag();
        // 800 ms lets the settle animation and page-change handling finish before the caller reads
        // the position or the title.
        idle(800);
    }

    /** A server that starts each answer and never ends it (a header line a second, so no socket timeout). */
    private static ServerSocket neverFinishing() throws Exception {
        // Port 0 picks any free port, and the socket is bound on the loopback address only; a
        // backlog of 50 queues pending connections.
        final ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        daemon(() -> {
            while (!socket.isClosed()) {
                try {
                    final Socket client = socket.accept();
                    // Each client gets its own thread, so a held connection never blocks the
                    // accept of the next.
                    daemon(() -> {
                        try (Socket c = client; OutputStream out = c.getOutputStream()) {
                            out.write("HTTP/1.1 200 OK\r\n".getBytes(StandardCharsets.US_ASCII));
                            // At most 20 header lines are sent, one a second, and sending stops
                            // early once the test closes the server socket. The blank line that
                            // ends the headers is never sent, so the client keeps waiting.
                            for (int i = 0; i < 20 && !socket.isClosed(); i++, Thread.sleep(1000)) {
                                out.write("X-Wait: 1\r\n".getBytes(StandardCharsets.US_ASCII));
                            }
                        } catch (Exception e) {
                            // the app gave up
                        }
                    });
                } catch (Exception e) {
                    // closed by the test
                }
            }
        });
        return socket;
    }

    /**
     * Daemon threads let the test JVM exit even while a writer is still sleeping between header
     * lines.
     */
    private static void daemon(Runnable body) {
        Thread thread = new Thread(body);
        thread.setDaemon(true);
        thread.start();
    }

    private static void pointAt(String base) {
        // Both properties take the same base, so the proxy and the lookup always point at the same
        // server. The paths /api.php and /me are fixed here.
        System.setProperty("weather.proxy.url", base + "/api.php");
        System.setProperty("weather.ipfind.url", base + "/me");
    }

    private void network(boolean on) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Replaces the shadow manager's active network with a Wi-Fi one that is connected or
        // disconnected. The last argument sets isConnected, so false reads as offline to
        // connectivity checks.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, on));
    }

    private static boolean shows(View view, String text) {
        // A depth-first search of the view tree for a TextView whose text equals the given string
        // exactly; partial matches do not count.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    /** A pull on the page's refresh layout: at its end the layout calls its listener. */
    private static void pull(View page) throws Exception {
        // The refresh listener is a private field of SwipeRefreshLayout. It is read by reflection
        // so the test can call it directly, as a finished pull would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        SwipeRefreshLayout layout = page.findViewById(R.id.swipe_refresh_layout);
        // Setting refreshing first leaves the state a real pull would, so the tests can later
        // check that the app switched it off.
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        idle(500);
    }

    @Test
    public void aRequestThatCannotConnectIsReportedAsAFailure() throws Exception {
        int port;
        try (ServerSocket closed = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort(); // nothing listens there once closed
        }
        // One slot for the callback's success flag and one for its response; the array lets the
        // lambda write to them.
        final Object[] result = new Object[2];
        new VolleyRequester().requestGet("http://127.0.0.1:" + port + "/api.php", "TEST", true, (success, response) -> {
            result[0] = success;
            result[1] = response;
        });
        // result[0] stays null until the callback runs, so this waits for the request's result
        // whichever way it ends.
        waitFor("the request's result", () -> result[0] != null);
        assertEquals(false, result[0]);
        assertTrue(result[1] instanceof VolleyError);
    }
}
