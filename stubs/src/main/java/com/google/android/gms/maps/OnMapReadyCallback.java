/* Stand-in for Google Play services' maps API (play-services-maps). */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
