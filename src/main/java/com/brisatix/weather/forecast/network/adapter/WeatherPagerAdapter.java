/*
 * Builds a looping ViewPager over the addresses. With more than one address, it adds a copy of the
 * last page before the first and a copy of the first page after the last, so page positions run
 * from 0 to n+1 and getRealPosition maps each one to an address index. Fragments are cached in a
 * SparseArray by page position, so refreshFragment and updateFragmentAddress can reach an existing
 * fragment and reload its address. The cache is sized only in the constructor.
 */
package com.brisatix.weather.forecast.network.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;

import com.brisatix.weather.forecast.network.fragments.HomeWeatherFragment;
import com.brisatix.weather.forecast.network.models.location.Address;

import java.util.ArrayList;

/**
 * Weather pager adapter
 */
public class WeatherPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Keyed by page position, not by address index. Entries stay null until getItem creates the
     * fragment.
     */
    SparseArray<Fragment> fragments = new SparseArray<>();
    private ArrayList<Address> addresses = new ArrayList<>();
    /**
     * Always true here, so any list with more than one address gets the two extra pages.
     */
    private boolean looping = true;

    public WeatherPagerAdapter(FragmentManager fragmentManager, ArrayList<Address> addresses) {
        super(fragmentManager);
        this.addresses = addresses;
        // A null list becomes empty, so getCount returns 0 and getItem is not called.
        if (this.addresses == null) this.addresses = new ArrayList<>();
        initFragmentCache();
    }

    private void initFragmentCache() {
        fragments.clear();
        int realSize = addresses.size();

        // For example, 3 addresses give 5 pages, and positions 0 to 4 map to addresses 2, 0, 1, 2,
        // 0.
        int size = realSize;
        if (looping && realSize > 1)
            size = realSize + 2;
        for (int i = 0; i < size; ++i)
            fragments.put(i, null);
    }

    @Override
    public Fragment getItem(int position) {
        int realPos = getRealPosition(position);
        if (fragments.get(position) == null)
            fragments.put(position, HomeWeatherFragment.newInstance(addresses.get(realPos), !(position == 1)));
        return fragments.get(position);
    }

    /**
     * With one address, getCount is 1 and position 0 maps to size - 1 = 0, which is still correct.
     */
    public int getRealPosition(int position) {
        int realPos;
        int size = addresses.size();
        if (position == 0)
            realPos = size - 1;
        else if (position == size + 1)
            realPos = 0;
        else realPos = position - 1;
        return realPos;
    }

    @Override
    public int getCount() {
        int realSize = addresses.size();

        int size = realSize;
        if (looping && realSize > 1)
            size = realSize + 2;
        return size;
    }

    public void refreshFragment(int position) {
        boolean isRealPos = true;
        int realPos;
        int size = addresses.size();
        if (position == 0) {
            // With one address, page 0 is the only real page; with more, page 0 is the copy of the
            // last address and is skipped.
            isRealPos = getCount() == size; // a single page is real
            realPos = size - 1;
        } else if (position == size + 1) {
            isRealPos = false;
            realPos = 0;
        } else
            realPos = position - 1;
        // Only real pages are reloaded and shown with ads; the copies at either end are left
        // unchanged.
        if (fragments.get(position) != null && isRealPos) {
            HomeWeatherFragment fragment = (HomeWeatherFragment) fragments.get(position);
            fragment.loadAddress(addresses.get(realPos), realPos == 0);
            fragment.showAdLayout();
        }
    }

    /**
     * Unlike refreshFragment, this also reloads the copy pages and does not call showAdLayout.
     */
    public void updateFragmentAddress(int position) {
        int realPos;
        int size = addresses.size();
        if (position == 0)
            realPos = size - 1;
        else if (position == size + 1)
            realPos = 0;
        else
            realPos = position - 1;
        if (fragments.get(position) != null) {
            HomeWeatherFragment fragment = (HomeWeatherFragment) fragments.get(position);
            fragment.loadAddress(addresses.get(realPos), realPos == 0);
        }
    }

    /**
     * Looks up the cached fragment and casts it; any exception, such as a ClassCastException, is
     * caught and printed.
     */
    public void checkFragment(int position) {
        try {
            if (fragments.get(position) != null) {
                HomeWeatherFragment fragment = (HomeWeatherFragment) fragments.get(position);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 when addresses is null.
     */
    public int getAddressCount() {
        return addresses == null ? 0 : addresses.size();
    }
}
