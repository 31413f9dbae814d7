// Stand-in for Google Maps' LocationSource (only the nested listener type is used).
package com.google.android.gms.maps;

import android.location.Location;

/**
 * Has no activate or deactivate methods, unlike the Maps SDK interface, which requires both of an
 * implementer.
 */
public interface LocationSource {

    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }
}
