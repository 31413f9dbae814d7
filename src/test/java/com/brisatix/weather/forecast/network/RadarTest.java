/*
 * Robolectric tests of the radar screen: which map URL its WebView loads for a place and a layer,
 * and how its controls change that URL and the labels. The controls covered are the layer menu,
 * the unit toggle, the legend button, the place arrows, the back button and the places picker. A
 * test builds the RadarActivity in one of two ways: openRadar starts the app and replays the
 * intent the home activity started for a result, or radarOnLondon saves two places and passes
 * London's key itself. openRadar keeps that home activity and intent in fields, so a test can hand
 * the radar's result back to the same home. Every check reads the WebView's last loaded URL or a
 * view's text after a short idle.
 */
package com.brisatix.weather.forecast.network;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;

import com.brisatix.weather.forecast.network.activities.MyLocationActivity;
import com.brisatix.weather.forecast.network.activities.radar.RadarActivity;
import com.brisatix.weather.forecast.network.database.Preference;
import com.brisatix.weather.forecast.network.database.PreferenceHelper;
import com.brisatix.weather.forecast.network.helper.radar.RadarMapUtils;
import com.brisatix.weather.forecast.network.models.location.Address;
import com.brisatix.weather.forecast.network.models.location.Geometry;
import com.brisatix.weather.forecast.network.models.location.Location;
import com.weatherwidget.meteowether.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RadarTest extends AppHarness {
    /**
     * Set only by openRadar; backReturnsHomeOnThePlaceShown needs both to deliver the radar's
     * result to the same home activity with the same intent.
     */
    private MainActivity home;
    private Intent toRadar;

    /** Saved places besides the current one (Paris, by IP), as the places screen stores them. */
    private static void savePlace(String name, double lat, double lng) {
        // Only a name and coordinates are set; once stored, screens started afterwards list the
        // place after the current one, in the order of these calls.
        Address address = new Address(name, false);
        address.setGeometry(new Geometry(new Location(lat, lng)));
        Preference.addAddress(RuntimeEnvironment.getApplication(), address);
    }

    /** Taps the home page's radar link and starts the screen MainActivity asked for. */
    private RadarActivity openRadar() throws Exception {
        home = startApp();
        idle(1500); // the home screen builds its pager again 1 s after the start
        currentPage(home).findViewById(R.id.tv_overlay_web_radar).performClick();
        // The link starts the radar for a result, so it is read from the home shadow's queue
        // rather than the plain started-activity list.
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        // The request code is checked because the result fed back later must reach home under this
        // same code.
        assertEquals(888, started.requestCode);
        toRadar = started.intent;
        // Robolectric records the start without creating the activity, so building it from the
        // captured intent reproduces the launch with the extras home chose.
        RadarActivity radar = Robolectric.buildActivity(RadarActivity.class, toRadar).setup().get();
        idle(200);
        return radar;
    }

    /** The radar as openRadar starts it for London, before the current place is located. */
    private static RadarActivity radarOnLondon() {
        savePlace("London", 51.5074, -0.1278);
        savePlace("Tokyo", 35.6762, 139.6503);
        // The key is London's coordinates joined as "lat,lng"; startApp is never called here, so
        // the radar starts before any current place is known.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RadarActivity.class).putExtra("ADDRESS_ID", "51.5074,-0.1278");
        RadarActivity radar = Robolectric.buildActivity(RadarActivity.class, intent).setup().get();
        idle(200);
        return radar;
    }

    private static String loadedUrl(Activity radar) {
        // The WebView shadow records loadUrl calls instead of fetching, so this is the last URL
        // the screen asked for, or null if it asked for none.
        return shadowOf((WebView) radar.findViewById(R.id.web_view_radar)).getLastLoadedUrl();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // The idle lets work posted by the click run before the caller checks the result.
        idle(100);
    }

    @Test
    public void homeRadarLinkOpensTheMapOfTheShownPlaceAndSavedLayer() throws Exception {
        // The layer is saved before the radar opens, so it must be read at creation; "WIND" is
        // expected to appear as overlay=wind.
        PreferenceHelper.setRadarType(RuntimeEnvironment.getApplication(), "WIND");
        RadarActivity radar = openRadar();
        // The URL is passed as the failure message so a mismatch shows what was loaded; these are
        // the coordinates of the current place.
        assertTrue(loadedUrl(radar), loadedUrl(radar).contains("lat=48.8566&lon=2.3522"));
        assertTrue(loadedUrl(radar).contains("overlay=wind"));
        assertTrue(text(radar, R.id.tv_address_radar).startsWith("Paris"));
        assertEquals(radar.getString(R.string.radar_type_wind), text(radar, R.id.tv_type_radar));
    }

    @Test
    public void layerMenuSavesTheChoiceRetitlesAndReloads() throws Exception {
        RadarActivity radar = openRadar();
        // With no saved layer, the title starts on temperature.
        assertEquals(radar.getString(R.string.radar_type_temperature), text(radar, R.id.tv_type_radar));
        click(radar, R.id.btn_drop_menu_radar);
        RecyclerView grid = radar.findViewById(R.id.rv_drop_menu);
        // The grid's adapter positions follow the RadarKey order, so RAIN's ordinal picks the rain
        // cell; reordering either one breaks this lookup.
        grid.findViewHolderForAdapterPosition(RadarMapUtils.RadarKey.RAIN.ordinal()).itemView.performClick();
        idle(100);
        assertEquals("RAIN", PreferenceHelper.getRadarType(radar));
        assertEquals(radar.getString(R.string.radar_type_rain), text(radar, R.id.tv_type_radar));
        assertTrue(loadedUrl(radar).contains("overlay=rain"));
        // Picking a layer also closes the menu.
        assertEquals(View.GONE, radar.findViewById(R.id.fr_drop_menu_radar).getVisibility());
    }

    @Test
    public void drawerToggleSwitchesTheLegendAndMapToFahrenheitAndLegendCollapses() throws Exception {
        RadarActivity radar = openRadar();
        // Celsius is the starting unit.
        assertEquals("° C", text(radar, R.id.tv_type_temperate_radar));
        click(radar, R.id.tgTemperature);
        assertEquals("° F", text(radar, R.id.tv_type_temperate_radar));
        RecyclerView legend = radar.findViewById(R.id.rv_temperature_radar);
        // The second band, -37..-34 °C
        assertEquals("-35", text(legend.findViewHolderForAdapterPosition(1).itemView, R.id.tv_temperature_chart_left));
        // %C2%B0F is "°F" percent-encoded as UTF-8, so the map is reloaded in Fahrenheit as well
        // as the legend.
        assertTrue(loadedUrl(radar).contains("metricTemp=%C2%B0F"));
        click(radar, R.id.btn_menu_chart_radar);
        // The first tap hides the legend with INVISIBLE, not GONE, so its space in the layout is
        // kept; the second tap shows it again.
        assertEquals(View.INVISIBLE, radar.findViewById(R.id.view_temperature_radar).getVisibility());
        click(radar, R.id.btn_menu_chart_radar);
        assertEquals(View.VISIBLE, radar.findViewById(R.id.view_temperature_radar).getVisibility());
    }

    @Test
    public void nextAndPreviousStepThroughTheSavedPlacesAndReload() throws Exception {
        // With two saved places, the list is Paris (current), London, Tokyo.
        savePlace("London", 51.5074, -0.1278);
        savePlace("Tokyo", 35.6762, 139.6503);
        RadarActivity radar = openRadar();
        click(radar, R.id.iv_next_radar);
        assertEquals("London", text(radar, R.id.tv_address_radar));
        assertTrue(loadedUrl(radar).contains("lat=51.5074&lon=-0.1278"));
        // Stepping back twice from London goes to Paris and then wraps to the last place, Tokyo,
        // which shows that both ends wrap.
        click(radar, R.id.iv_previous_radar);
        click(radar, R.id.iv_previous_radar);
        assertEquals("Tokyo", text(radar, R.id.tv_address_radar));
        assertTrue(loadedUrl(radar).contains("lat=35.6762&lon=139.6503"));
    }

    @Test
    public void backReturnsHomeOnThePlaceShown() throws Exception {
        savePlace("London", 51.5074, -0.1278);
        RadarActivity radar = openRadar();
        click(radar, R.id.iv_next_radar);
        // The switch button finishes the radar with RESULT_OK and a result intent naming the place
        // now shown, London.
        click(radar, R.id.iv_switch_weather);
        ShadowActivity result = shadowOf(radar);
        assertTrue(radar.isFinishing());
        assertEquals(Activity.RESULT_OK, result.getResultCode());
        // Robolectric does not route a finished activity's result, so it is handed to home with
        // the original intent and home's result handler picks the page.
        shadowOf(home).receiveResult(toRadar, result.getResultCode(), result.getResultIntent());
        idle(200);
        // Pages are the places shifted by one: London, the second place, is page 2
        assertEquals(2, ((ViewPager) home.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void placePickedOnThePlacesScreenIsShownWhileTheCurrentPlaceIsUnknown() throws Exception {
        RadarActivity radar = radarOnLondon();
        assertEquals("London", text(radar, R.id.tv_address_radar));
        // Tapping the address opens the places screen for a result.
        click(radar, R.id.tv_address_radar);
        ShadowActivity.IntentForResult started = shadowOf(radar).getNextStartedActivityForResult();
        assertEquals(110, started.requestCode);
        MyLocationActivity places = Robolectric.buildActivity(MyLocationActivity.class, started.intent).setup().get();
        idle(100);
        ((RecyclerView) places.findViewById(R.id.rv_places)).findViewHolderForAdapterPosition(1).itemView.performClick();
        // The places screen's result is delivered by hand, as with the radar's result to home.
        shadowOf(radar).receiveResult(started.intent, shadowOf(places).getResultCode(), shadowOf(places).getResultIntent());
        idle(100);
        assertEquals("Tokyo", text(radar, R.id.tv_address_radar));
        assertTrue(loadedUrl(radar).contains("lat=35.6762&lon=139.6503"));
    }

    @Test
    public void afterReloadOneTapOpensTheLayerMenu() throws Exception {
        RadarActivity radar = radarOnLondon();
        click(radar, R.id.btn_drop_menu_radar);
        // Reload closes an open menu, and the next single tap opens it again, so the menu's open
        // state must be reset along with the reload.
        click(radar, R.id.btn_radar_reload);
        assertEquals(View.GONE, radar.findViewById(R.id.fr_drop_menu_radar).getVisibility());
        click(radar, R.id.btn_drop_menu_radar);
        assertEquals(View.VISIBLE, radar.findViewById(R.id.fr_drop_menu_radar).getVisibility());
    }

    // Started without a place key, the radar shows the first place: the current one (Paris, by IP)
    @Test
    public void withoutAPlaceKeyTheFirstPlaceIsShown() throws Exception {
        savePlace("London", 51.5074, -0.1278);
        // startApp runs so that Paris is stored as the current place; its activity is not used.
        startApp();
        // No intent is given, so there is no place key.
        RadarActivity radar = Robolectric.buildActivity(RadarActivity.class).setup().get();
        idle(200);
        assertTrue(text(radar, R.id.tv_address_radar).startsWith("Paris"));
        assertTrue(loadedUrl(radar), loadedUrl(radar).contains("lat=48.8566&lon=2.3522"));
    }
}
