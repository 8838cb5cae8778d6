// Stand-in for the Google Maps SDK's model classes (com.google.android.gms.maps.model).
package com.google.android.gms.maps.model

/**
 * Unlike the Maps SDK's LatLng, which clamps latitude and wraps longitude, this stub keeps both as
 * given.
 */
data class LatLng(val latitude: Double, val longitude: Double)

data class CameraPosition(val target: LatLng, val zoom: Float)

class MarkerOptions {
    var position: LatLng? = null
        private set
    var title: String? = null
        private set

    fun position(latLng: LatLng): MarkerOptions = apply { position = latLng }

    fun title(text: String): MarkerOptions = apply { title = text }
}
