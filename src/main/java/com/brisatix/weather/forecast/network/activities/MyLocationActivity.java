/*
 * Lists the saved places in a RecyclerView and the geocoding results in a ListView. Tapping either
 * kind of row ends the screen with that place's formatted address. Searches go out through
 * VolleyRequester, and the answer comes back through the inherited BaseActivity callbacks
 * onSuccess and onFailure. The one piece of shared state is listChanged: a deletion reported by
 * the places adapter sets it, and so does saving a new place. Every exit path (a tap, an add, or
 * back) copies it into the result intent through resultIntent.
 */
package com.brisatix.weather.forecast.network.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brisatix.weather.forecast.network.adapter.LocationListAdapter;
import com.brisatix.weather.forecast.network.adapter.SearchResultAdapter;
import com.brisatix.weather.forecast.network.base.BaseActivity;
import com.brisatix.weather.forecast.network.database.Preference;
import com.brisatix.weather.forecast.network.helper.WeatherUtils;
import com.brisatix.weather.forecast.network.models.location.Address;
import com.brisatix.weather.forecast.network.network.RequestType;
import com.brisatix.weather.forecast.network.network.UrlBuilder;
import com.brisatix.weather.forecast.network.network.VolleyRequester;
import com.brisatix.weather.forecast.network.weather.OnAddressClickListener;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.weatherwidget.meteowether.R;

import java.util.ArrayList;

/**
 * The places screen (request 110): lists the saved places, deletes them, searches places by name
 * through the proxy's geocoding and adds a chosen one. It answers RESULT_OK with
 * "KEY_ADDRESS_LIST_BE_CHANGED" when the list changed and "KEY_FORMATTED_ADDRESS" for the place
 * to show.
 */
public class MyLocationActivity extends BaseActivity {
    /**
     * A copy of Preference's list, loaded once in onCreate. Tap positions from placesAdapter index
     * into it. addPlace writes to Preference but does not update this list, because the screen
     * finishes straight afterwards.
     */
    private final ArrayList<Address> savedPlaces = new ArrayList<>();
    private final ArrayList<Address> searchResults = new ArrayList<>();
    private LocationListAdapter placesAdapter;
    private SearchResultAdapter resultsAdapter;
    private EditText searchText;
    private ListView resultsList;
    private TextView resultsTitle;
    /**
     * Read only by resultIntent, so the flag reaches the caller however the screen is left.
     */
    private boolean listChanged = false;
    /**
     * True while rows are being marked for deletion. Only the select button toggles it, and it is
     * kept in step with placesAdapter.setSelectionMode.
     */
    private boolean selecting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_location);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_my_location);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(view -> onBackPressed());

        // Filled before the adapter is built, so the first layout already shows the stored places.
        savedPlaces.addAll(Preference.getAddressList(this));
        // The final lambda sets listChanged whenever the adapter calls it, so deletions made
        // inside the adapter are reported in the result.
        placesAdapter = new LocationListAdapter(this, savedPlaces, false, new OnAddressClickListener() {
            @Override
            public void onAddressClick(View view, int position, boolean isBottomView) {
                finishWithAddress(savedPlaces.get(position).getFormatted_address());
            }
        }, () -> listChanged = true);
        RecyclerView placesList = (RecyclerView) findViewById(R.id.rv_places);
        placesList.setLayoutManager(new LinearLayoutManager(this));
        placesList.setAdapter(placesAdapter);
        // Selection mode: rows are marked by taps, then one confirm deletes them all
        final Button selectButton = (Button) findViewById(R.id.btn_select_places);
        selectButton.setOnClickListener(view -> {
            // With selection on and at least one row marked, a tap asks to delete instead of
            // toggling. Otherwise the tap flips the mode. For example, the first tap enters
            // selection and the label becomes the delete text; a second tap with nothing marked
            // leaves selection again.
            if (selecting && !placesAdapter.isSelectionEmpty()) {
                placesAdapter.showDeleteDialog(-1);
                return;
            }
            selecting = !selecting;
            placesAdapter.setSelectionMode(selecting);
            selectButton.setText(selecting ? R.string.dialog_button_delete : R.string.places_select);
        });

        resultsTitle = (TextView) findViewById(R.id.tv_search_results);
        resultsList = (ListView) findViewById(R.id.lv_search_results);
        resultsAdapter = new SearchResultAdapter(this, searchResults, new OnAddressClickListener() {
            @Override
            public void onAddressClick(View view, int position, boolean isBottomView) {
                addPlace(searchResults.get(position));
            }
        });
        resultsList.setAdapter(resultsAdapter);

        searchText = (EditText) findViewById(R.id.et_search_place);
        searchText.setOnEditorActionListener((TextView view, int actionId, KeyEvent event) -> {
            // The keyboard's search key runs the same search as the button. Returning true
            // consumes the action; any other action returns false so the system handles it.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                search();
                return true;
            }
            return false;
        });
        findViewById(R.id.btn_search_place).setOnClickListener(view -> search());
    }

    private void search() {
        // Surrounding spaces are trimmed, and a blank field sends no request at all.
        String name = searchText.getText().toString().trim();
        if (name.isEmpty()) return;
        if (!WeatherUtils.isNetworkAvailable(this)) {
            Toast.makeText(this, R.string.network_not_found, Toast.LENGTH_LONG).show();
            return;
        }
        // Hides the keyboard before the request, so the results list it would cover can be seen.
        WeatherUtils.showKeyboard(this, false);
        // The request is tagged RequestType.ADDRESS_DETAILS, and onSuccess ignores answers of any
        // other type.
        new VolleyRequester().requestWithCallback(UrlBuilder.buildAddressUrl(name), "SEARCH_ADDRESS",
                true, this, RequestType.ADDRESS_DETAILS);
    }

    // The geocode answer: "results" [{formatted_address, geometry {location {lat, lng}}}]
    @Override
    public void onSuccess(RequestType type, String response, String key) {
        // The base class sees every answer first, whatever its type.
        super.onSuccess(type, response, key);
        if (type != RequestType.ADDRESS_DETAILS) return;
        // Each answer replaces the previous results instead of adding to them.
        searchResults.clear();
        try {
            Gson gson = new Gson();
            for (JsonElement result : gson.fromJson(response, JsonObject.class).getAsJsonArray("results")) {
                Address address = gson.fromJson(result, Address.class);
                // Only results with both a name and coordinates are kept, because a chosen result
                // is saved as a place and compared by its formatted address.
                if (address.getFormatted_address() != null && address.getGeometry() != null
                        && address.getGeometry().getLocation() != null) {
                    searchResults.add(address);
                }
            }
        } catch (Exception e) {
            // A body that is not JSON or has no "results" array empties the list, so a half-read
            // answer is never shown. The code then falls through to the no-result toast.
            searchResults.clear();
        }
        resultsAdapter.notifyDataSetChanged();
        resultsTitle.setVisibility(View.VISIBLE);
        // The title appears after any answer, while the list is hidden when nothing usable came
        // back.
        resultsList.setVisibility(searchResults.isEmpty() ? View.GONE : View.VISIBLE);
        if (searchResults.isEmpty()) {
            Toast.makeText(this, R.string.places_no_result, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onFailure(RequestType type, int errorCode, String error) {
        super.onFailure(type, errorCode, error);
        // Every failure is reported as no network, and the results from the previous search stay
        // on screen.
        Toast.makeText(this, R.string.network_not_found, Toast.LENGTH_LONG).show();
    }

    // A place already saved under the same name is shown rather than added again
    private void addPlace(Address address) {
        for (Address saved : savedPlaces) {
            // The comparison ignores case, so picking "paris, france" when "Paris, France" is
            // already saved returns the stored spelling and saves nothing.
            if (address.getFormatted_address().equalsIgnoreCase(saved.getFormatted_address())) {
                finishWithAddress(saved.getFormatted_address());
                return;
            }
        }
        // Appended to the end of the stored list.
        Preference.addAddress(this, address);
        // Set before finishWithAddress builds the intent, so the flag is included in it.
        listChanged = true;
        finishWithAddress(address.getFormatted_address());
    }

    private Intent resultIntent() {
        Intent intent = new Intent();
        // The extra is absent, not false, when nothing changed.
        if (listChanged) intent.putExtra("KEY_ADDRESS_LIST_BE_CHANGED", true);
        return intent;
    }

    private void finishWithAddress(String formattedAddress) {
        Intent intent = resultIntent();
        intent.putExtra("KEY_FORMATTED_ADDRESS", formattedAddress);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back also answers RESULT_OK, carrying the changed flag but no KEY_FORMATTED_ADDRESS.
        setResult(RESULT_OK, resultIntent());
        finish();
    }
}
