// Stand-in for Play Services' geofencing API (see Geofence.kt).
package com.google.android.gms.location

import android.content.Context

object LocationServices {
    @JvmStatic
    fun getGeofencingClient(context: Context): GeofencingClient = GeofencingClient()
}
