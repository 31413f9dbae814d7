/*
 * Gives each Robolectric test a fresh local proxy server and a way to launch the app, and drives
 * the main looper by hand. Before each test the server is started and its two URLs are published
 * as system properties. After each test it is stopped, so no test sees another's server state.
 * Tests call startApp, read views through currentPage and text, and advance time with idle or
 * waitFor between steps. Both idle and waitFor mix looper time with short real sleeps, so work off
 * the main thread has wall-clock time to finish.
 */
package com.brisatix.weather.forecast.network;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.Callable;

import weatherproxy.WeatherProxyServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared by the tests: the replacement server on 127.0.0.1, the app's start, and waiting on the main looper. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    protected WeatherProxyServer server;

    @Before
    public void startServer() {
        server = WeatherProxyServer.start(0);
        // These are set before any test body runs, so they already hold this test's server
        // addresses when the test builds the app.
        System.setProperty("weather.proxy.url", server.proxyUrl());
        System.setProperty("weather.ipfind.url", server.ipfindUrl());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Lets the main looper run for ms of its clock, giving the server's answers time to come in. */
    protected static void idle(long ms) {
        // Runs in steps of 50 ms of looper time, each followed by 10 ms of real sleep, and the
        // step count rounds up. For example, idle(100) runs 2 steps (100 ms looper, about 20 ms
        // real), idle(120) runs 3 steps (150 ms looper), and idle(0) does nothing.
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sleep(10);
        }
    }

    /** Runs the main looper until the condition holds (at most 10 s of real time). */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // The condition is checked before any idling, so one that already holds returns at once,
        // and exceptions it throws reach the test. Each failed check advances the looper 20 ms and
        // sleeps 10 ms; the 10 s deadline counts real time, not looper time.
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            sleep(10);
        }
    }

    /** The launcher activity as the app starts, once the first place's weather shows. */
    protected MainActivity startApp() throws Exception {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("the home page's temperature", new Callable<Boolean>() {
            public Boolean call() {
                // Checking the adapter first keeps currentPage from dereferencing a null adapter
                // while the pager is still unbuilt.
                ViewPager pager = activity.findViewById(com.weatherwidget.meteowether.R.id.pager);
                return pager.getAdapter() != null // the pager is built 1 s after the start
                        && text(currentPage(activity), com.weatherwidget.meteowether.R.id.tvTemperature).length() > 0;
            }
        });
        return activity;
    }

    /** The view of the pager's current page (a HomeWeatherFragment). */
    protected static View currentPage(MainActivity activity) {
        ViewPager pager = activity.findViewById(com.weatherwidget.meteowether.R.id.pager);
        // With the current index, instantiateItem yields that page's fragment; getView returns
        // whatever view the fragment holds at that moment.
        return ((Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
    }

    /**
     * Throws ClassCastException if the id names something other than a TextView, and
     * NullPointerException if no view has that id.
     */
    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of throwing, so idle and waitFor keep looping
            // after an interrupt.
            Thread.currentThread().interrupt();
        }
    }
}
