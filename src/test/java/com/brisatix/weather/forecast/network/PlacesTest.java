/*
 * Tests the places screen and GPS locating: opening MyLocationActivity from the home title,
 * searching and adding, picking and deleting saved places, and the location icon's path through
 * the permission screen and a GPS fix. The helpers play the system's part. openPlaces builds the
 * activity from the intent home started for a result, and returnTo hands the result back.
 * answerPermission answers the permission screen, and runServices runs the location and address
 * services the app queued. Places are saved with Preference.addAddress before startApp, and
 * waitForPage polls until the home title and the page's temperature show the expected place.
 */
package com.brisatix.weather.forecast.network;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DataSetObserver;
import android.location.Geocoder;
import android.location.LocationManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.brisatix.weather.forecast.network.activities.MyLocationActivity;
import com.brisatix.weather.forecast.network.database.ApplicationModules;
import com.brisatix.weather.forecast.network.database.Preference;
import com.brisatix.weather.forecast.network.helper.CityStore;
import com.brisatix.weather.forecast.network.models.location.Address;
import com.brisatix.weather.forecast.network.models.location.Geometry;
import com.brisatix.weather.forecast.network.models.location.Location;
import com.brisatix.weather.forecast.network.service.FetchAddressIntentService;
import com.brisatix.weather.forecast.network.service.LocationService;
import com.weatherwidget.meteowether.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Manage places (list, search and add, delete, pick) and locate me by GPS. */
public class PlacesTest extends AppHarness {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Written by openPlaces and read by the following returnTo, so the two must be called in pairs
     * for the result to answer the right request.
     */
    private ShadowActivity.IntentForResult started;

    @Test
    public void searchAddsThePlaceWhichHomeShowsAndTheListKeeps() throws Exception {
        MainActivity main = startApp();
        MyLocationActivity places = openPlaces(main);
        places.findViewById(R.id.btn_search_place).performClick(); // empty: no request
        idle(300);
        // The empty search must not reach the server, so the type 4 count is still zero.
        assertEquals(0, server.requestCount(4));
        ((EditText) places.findViewById(R.id.et_search_place)).setText("tokyo");
        places.findViewById(R.id.btn_search_place).performClick();
        final ListView results = places.findViewById(R.id.lv_search_results);
        waitFor("the search results", () -> results.getCount() > 0);
        assertEquals(1, results.getCount());
        // The row is built through the adapter and its item layout is clicked, which adds the
        // place and finishes the screen.
        results.getAdapter().getView(0, null, results).findViewById(R.id.ll_item_search).performClick();
        returnTo(main, places);
        waitForPage(main, "Tokyo, Japan");
        // Opened again, the list holds exactly the one added place.
        assertEquals(1, rows(openPlaces(main)).getAdapter().getItemCount());
    }

    @Test
    public void pickingASavedPlaceMovesHomeToIt() throws Exception {
        save("Tokyo, Japan", 35.6762, 139.6503);
        save("Sydney, Australia", -33.8688, 151.2093);
        MainActivity main = startApp();
        MyLocationActivity places = openPlaces(main);
        // Rows follow the order the places were saved in, so row 1 is Sydney.
        row(places, 1).performClick();
        returnTo(main, places);
        waitForPage(main, "Sydney, Australia");
    }

    @Test
    public void deletingOneOrSeveralRemovesThemEverywhere() throws Exception {
        save("Tokyo, Japan", 35.6762, 139.6503);
        save("Sydney, Australia", -33.8688, 151.2093);
        save("Rome, Italy", 41.9028, 12.4964);
        MainActivity main = startApp();
        MyLocationActivity places = openPlaces(main);
        row(places, 0).findViewById(R.id.ivDelete).performClick();
        confirm();
        // Deleting one row asks for confirmation first, and the count drops only after that.
        assertEquals(2, rows(places).getAdapter().getItemCount());
        // The first press enters selection mode, rows 0 and 1 are then selected, and the second
        // press asks to delete them.
        places.findViewById(R.id.btn_select_places).performClick();
        row(places, 0).performClick();
        row(places, 1).performClick();
        places.findViewById(R.id.btn_select_places).performClick();
        confirm();
        assertEquals(0, rows(places).getAdapter().getItemCount());
        places.onBackPressed();
        returnTo(main, places);
        idle(300);
        assertEquals(0, Preference.getAddressList(app).size());
        assertEquals(1, ApplicationModules.getAddressList(app).size()); // the widget's list: the current place
        assertEquals(4, main.getViewPager().getAdapter().getCount()); // the current place and the ad page, looped
    }

    @Test
    public void locationIconAsksPermissionThenShowsThePlaceOfTheGpsFix() throws Exception {
        save("Sydney, Australia", -33.8688, 151.2093);
        MainActivity main = locateInTokyo();
        waitForPage(main, "Tokyo, Japan");
        assertEquals(1, server.requestCount(4)); // Robolectric's geocoder knows nothing: the proxy named it
        // The user moves to Sydney; a later fix (location settings changed) leaves that page shown
        main.getViewPager().setCurrentItem(2);
        // Counts the adapter's data-set changes; a change shows that the app handled the second
        // location result.
        final int[] rebuilt = {0};
        main.getViewPager().getAdapter().registerDataSetObserver(new DataSetObserver() {
            public void onChanged() {
                rebuilt[0]++;
            }
        });
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        waitFor("the second location result", () -> {
            runServices();
            return rebuilt[0] > 0;
        });
        // The shown page stays at position 2 even though the adapter was rebuilt.
        assertEquals(2, main.getViewPager().getCurrentItem());
    }

    @Test
    @Config(shadows = GeocoderWithLines.class)
    public void thePlatformGeocodersAddressLinesNameTheCurrentPlace() throws Exception {
        MainActivity main = locateInTokyo();
        waitForPage(main, "Shinjuku, Tokyo");
        assertEquals(0, server.requestCount(4));
    }

    /** The platform geocoder answering with the lines [street, district, city]. */
    @Implements(Geocoder.class)
    public static class GeocoderWithLines {
        /**
         * Ignores the coordinates and max and always returns the same one-address list. The test
         * expects the place named from its second and third lines, with no request of type 4 sent
         * to the server.
         */
        @Implementation
        protected List<android.location.Address> getFromLocation(double lat, double lng, int max) {
            android.location.Address address = new android.location.Address(Locale.US);
            address.setAddressLine(0, "3-38-1 Shinjuku");
            address.setAddressLine(1, "Shinjuku");
            address.setAddressLine(2, "Tokyo");
            return Arrays.asList(address);
        }
    }

    // A new user denies the location permission asked at the start (found by IP in Paris), later
    // taps the location icon and grants it; the platform has a GPS fix in Tokyo
    private MainActivity locateInTokyo() throws Exception {
        final MainActivity main = startApp();
        // The first permission screen is the one the app shows at its start; it is denied, so the
        // place comes from the IP lookup.
        answerPermission(main, false);
        idle(1500);
        android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(35.69);
        fix.setLongitude(139.70);
        fix.setTime(System.currentTimeMillis());
        // The fix is given to the shadow location manager before the icon is tapped, so it is
        // already there when the app asks.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        main.findViewById(R.id.ivLocation).performClick();
        answerPermission(main, true);
        waitFor("the location result", () -> {
            runServices();
            // The title moving away from Paris shows that the location result reached home;
            // services are run on every poll because the app queues them over time.
            return !"Paris,France".equals(text(main, R.id.tvTitle));
        });
        return main;
    }

    // The user answers the system's permission screen, started for request 1004
    private void answerPermission(MainActivity main, boolean grant) {
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        // Fails unless the next activity started for a result is the permission request.
        assertEquals(1004, asked.requestCode);
        String[] names = asked.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        // Also granted in the shadow application, so later permission checks by the app agree with
        // the result passed below.
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        int[] results = new int[names.length];
        // One result per requested name, all granted or all denied.
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    // Runs the services the app started, as the system would
    private static void runServices() {
        Intent intent;
        // Empties the started-service queue; intents for any other service are taken off and
        // ignored.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(LocationService.class.getName())) {
                Robolectric.buildService(LocationService.class, intent).create().startCommand(0, 1);
            } else if (name.equals(FetchAddressIntentService.class.getName())) {
                // FetchAddressIntentService is built with the intent-service controller rather
                // than the plain service one.
                Robolectric.buildIntentService(FetchAddressIntentService.class, intent).create().startCommand(0, 1);
            }
        }
    }

    private void save(String name, double lat, double lng) {
        Address address = new Address(name, false);
        address.setGeometry(new Geometry(new Location(lat, lng)));
        Preference.addAddress(app, address);
    }

    private MyLocationActivity openPlaces(MainActivity main) {
        idle(1000); // SafeClickListener takes one tap a second
        main.findViewById(R.id.llTitleToolbar).performClick();
        started = shadowOf(main).getNextStartedActivityForResult();
        // Fails if the title tap started anything other than the places screen with the request
        // code the app uses for it.
        assertEquals(110, started.requestCode);
        return Robolectric.buildActivity(MyLocationActivity.class, started.intent).setup().get();
    }

    private void returnTo(MainActivity main, MyLocationActivity places) {
        // The places screen must have finished itself; its result code and intent are passed on
        // unchanged.
        assertTrue(places.isFinishing());
        shadowOf(main).receiveResult(started.intent, shadowOf(places).getResultCode(), shadowOf(places).getResultIntent());
    }

    private static RecyclerView rows(MyLocationActivity places) {
        return places.findViewById(R.id.rv_places);
    }

    private static View row(MyLocationActivity places, int position) {
        // The idle lets the list lay out first, because findViewHolderForAdapterPosition returns
        // null for a row that is not laid out, and the chained call would then throw.
        idle(100);
        return rows(places).findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.ll_my_location);
    }

    private static void confirm() {
        // Presses the positive button of the latest confirmation dialog, then idles so the
        // deletion takes effect.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
    }

    private static void waitForPage(final MainActivity main, final String name) throws Exception {
        waitFor(name + "'s page", () -> {
            View page = currentPage(main);
            // Both must hold: the title names the place and the current page exists with a filled
            // temperature, since the title alone can change before the weather arrives.
            return name.equals(text(main, R.id.tvTitle)) && page != null && text(page, R.id.tvTemperature).length() > 0;
        });
    }

    @Test
    public void cityListsEndingInABlankLineKeepTheirCities() {
        // Two records, with the data ending in a newline, which leaves a blank final line; both
        // inserts must still keep exactly the two cities.
        String data = "1;\"France\";\"Paris\";\"48.8566\";\"2.3522\"[dev]\n2;\"Japan\";\"Tokyo\";\"35.6762\";\"139.6503\"[dev]\n";
        CityStore.insertFamousCities(app, data);
        CityStore.insertLocalCities(app, data);
        assertEquals(2, ApplicationModules.getInstance().getFamousCities(app).size());
        assertEquals(2, ApplicationModules.getInstance().getLocalCities(app).size());
    }
}
