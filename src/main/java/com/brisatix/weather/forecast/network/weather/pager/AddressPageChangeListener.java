/*
 * Keeps the looping address pager on real pages. The adapter must be in the looping shape, with
 * addresses.size() + 2 pages. When scrolling stops on an edge copy, the pager jumps without
 * animation to the matching real page. Every selected page, edge copies and jump targets included,
 * is passed to refreshFragment.
 */
package com.brisatix.weather.forecast.network.weather.pager;

import android.support.v4.view.ViewPager;

import com.brisatix.weather.forecast.network.adapter.WeatherPagerAdapter;
import com.brisatix.weather.forecast.network.models.location.Address;

import java.util.ArrayList;

/**
 * Page listener of the looping address pager. A selected page reloads its address. When a swipe
 * settles on an edge copy (page 0 repeats the last address, page size + 1 the first), the pager
 * jumps without animation to the real page of that address.
 */
public class AddressPageChangeListener implements ViewPager.OnPageChangeListener {
    private final ViewPager viewPager;
    private final WeatherPagerAdapter adapter;
    /**
     * This is the caller's list, not a copy, so its size is read fresh on each scroll state
     * change.
     */
    private final ArrayList<Address> addresses;

    public AddressPageChangeListener(ViewPager viewPager, WeatherPagerAdapter adapter, ArrayList<Address> addresses) {
        this.viewPager = viewPager;
        this.adapter = adapter;
        this.addresses = addresses;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // The raw page is passed, edge copies included; a jump off an edge selects the real page
        // again and refreshes it too.
        adapter.refreshFragment(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        int size = addresses.size();
        // Acts only once scrolling is idle, with more than one address, and while the adapter
        // still has its two edge copies. Any other shape leaves the page as it is.
        if (state != ViewPager.SCROLL_STATE_IDLE || size <= 1 || adapter.getCount() != size + 2) return;
        int current = viewPager.getCurrentItem();
        // For example, with 3 addresses there are 5 pages: page 0 jumps to 3, and page 4 jumps to
        // 1.
        if (current == 0) {
            // Passing false skips the animation, so the swap is not seen on screen.
            viewPager.setCurrentItem(size, false);
        } else if (current == size + 1) {
            viewPager.setCurrentItem(1, false);
        }
    }
}
