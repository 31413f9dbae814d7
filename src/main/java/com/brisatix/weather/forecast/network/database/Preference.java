/*
 * Keeps the saved places as a single JSON list. Every change reads the whole list, edits it in
 * memory and writes all of it back. A missing or unreadable list reads as empty.
 */
package com.brisatix.weather.forecast.network.database;

import android.content.Context;

import com.brisatix.weather.forecast.network.models.location.Address;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * The places the user saved, in the order added, as one JSON list in PreferenceHelper's store.
 * The current place is not among them (see ApplicationModules.getAddressList).
 */
public class Preference {
    private static final String KEY_ADDRESS_LIST = "KEY_ADDRESS_LIST";
    /**
     * The TypeToken preserves the Address element type, so Gson builds Address objects rather than
     * maps.
     */
    private static final Type LIST_TYPE = new TypeToken<ArrayList<Address>>() {
    }.getType();

    @SuppressWarnings("unchecked")
    public static ArrayList<Address> getAddressList(Context context) {
        ArrayList<Address> list = (ArrayList<Address>) PreferenceHelper.getObjectSPR(KEY_ADDRESS_LIST, LIST_TYPE, context);
        return list == null ? new ArrayList<Address>() : list;
    }

    private static void saveAddressList(Context context, ArrayList<Address> list) {
        PreferenceHelper.saveObjectSPR(list, KEY_ADDRESS_LIST, context);
    }

    public static void addAddress(Context context, Address address) {
        ArrayList<Address> list = getAddressList(context);
        list.add(address);
        saveAddressList(context, list);
    }

    // Removes the place at index of getAddressList
    public static void removeDataBase(Context context, int index) {
        ArrayList<Address> list = getAddressList(context);
        // An index outside the list changes nothing and writes nothing.
        if (index >= 0 && index < list.size()) {
            list.remove(index);
            saveAddressList(context, list);
        }
    }

    // Removes every place whose formatted address is formattedAddress
    public static void removeAddressInDB(Context context, String formattedAddress) {
        ArrayList<Address> list = getAddressList(context);
        // Walks backwards so that each removal cannot shift an entry not yet checked. Every match
        // is removed, duplicates included. A null name removes nothing, but the list is still
        // written back.
        for (int i = list.size() - 1; i >= 0; i--) {
            if (formattedAddress != null && formattedAddress.equals(list.get(i).getFormatted_address())) {
                list.remove(i);
            }
        }
        saveAddressList(context, list);
    }
}
