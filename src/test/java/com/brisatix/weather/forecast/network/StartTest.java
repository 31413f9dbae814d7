/*
 * Robolectric test that launching the app opens the home screen with its navigation drawer
 * fragment, its page indicator and its pager on page 1, because pages sit one after their place.
 */
package com.brisatix.weather.forecast.network;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.weatherwidget.meteowether.R;

public class StartTest extends AppHarness {

    @Test
    public void launcherStartsHomeWithDrawerPagerAndIndicator() throws Exception {
        MainActivity activity = startApp();
        assertNotNull(activity.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer));
        assertNotNull(activity.findViewById(R.id.indicatorHome));
        assertEquals(1, ((android.support.v4.view.ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
    }
}
