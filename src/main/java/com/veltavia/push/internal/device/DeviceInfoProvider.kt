/*
 * Gathers device, locale, app and location details into the Meta block of a token registration
 * request. buildMeta calls the private readers one after another. Each reader wraps its platform
 * call, so a failure yields null (or false for the Play Services check) and the rest of the
 * request is still built. Location is read only when a location permission is granted. It comes
 * from cached last-known fixes, never from a new location request.
 */
package com.veltavia.push.internal.device

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.veltavia.push.internal.api.dto.TokenRegisterRequest
import com.veltavia.push.internal.storage.SecureStorage
import com.veltavia.push.internal.util.Logger
import java.util.Locale
import java.util.TimeZone

internal object DeviceInfoProvider {

    fun buildMeta(context: Context): TokenRegisterRequest.Meta {
        val coords = lastLocationIfPermitted(context)
        // A blank country or language becomes null rather than an empty string. For example, a
        // locale built only from "en" has an empty country, so countryCode is null.
        val country = Locale.getDefault().country.ifBlank { null }
        val language = Locale.getDefault().language.ifBlank { null }
        val timezone = TimeZone.getDefault().id

        return TokenRegisterRequest.Meta(
            countryCode = country,
            city = null,
            region = null,
            language = language,
            timezone = timezone,
            lat = coords.first,
            lon = coords.second,
            deviceBrand = Build.BRAND,
            deviceModel = Build.MODEL,
            androidVersion = Build.VERSION.RELEASE,
            appVersion = appVersion(context),
            sdkVersion = "1.0.0",
            carrier = carrier(context),
            gmsAvailable = isGooglePlayServicesAvailable(context),
            notificationEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled(),
            installationId = SecureStorage.get(context).getInstallationId(),
            androidId = androidId(context)
        )
    }

    private fun appVersion(context: Context): String? = try {
        // versionName may itself be null. A missing package or any other error also yields null.
        context.packageManager.getPackageInfo(context.packageName, 0).versionName
    } catch (_: Throwable) {
        null
    }

    @Suppress("MissingPermission", "DiscouragedApi")
    private fun carrier(context: Context): String? = try {
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        // An empty operator name, such as with no network operator, is sent as null.
        tm?.networkOperatorName?.ifBlank { null }
    } catch (_: Throwable) {
        null
    }

    @SuppressLint("HardwareIds")
    private fun androidId(context: Context): String? = try {
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    } catch (_: Throwable) {
        null
    }

    @Suppress("DEPRECATION")
    private fun isGooglePlayServicesAvailable(context: Context): Boolean = try {
        // Play Services is looked up by reflection, so this check still works when that library is
        // absent. A missing class or method ends in the catch and returns false.
        val clazz = Class.forName("com.google.android.gms.common.GoogleApiAvailability")
        // getInstance is static, hence the null receiver.
        val getInstance = clazz.getMethod("getInstance").invoke(null)
        val method = clazz.getMethod("isGooglePlayServicesAvailable", Context::class.java)
        val code = method.invoke(getInstance, context) as Int
        code == 0 // ConnectionResult.SUCCESS
    } catch (_: Throwable) {
        false
    }

    @SuppressLint("MissingPermission")
    private fun lastLocationIfPermitted(context: Context): Pair<Double?, Double?> {
        val fine = ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION)
        val coarse = ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION)
        // Either fine or coarse permission is enough. Only when both are denied does it return a
        // pair of nulls, without touching LocationManager.
        if (fine != PackageManager.PERMISSION_GRANTED && coarse != PackageManager.PERMISSION_GRANTED) {
            return null to null
        }
        return try {
            val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
                ?: return null to null
            var best: Location? = null
            // getProviders(true) lists only enabled providers. A provider with no cached fix is
            // skipped.
            for (provider in lm.getProviders(true)) {
                val loc = lm.getLastKnownLocation(provider) ?: continue
                // Keeps the fix with the smallest accuracy radius in metres. For example, a fix at
                // 8 m beats one at 40 m. The age of each fix is not compared.
                if (best == null || loc.accuracy < best.accuracy) best = loc
            }
            best?.let { it.latitude to it.longitude } ?: (null to null)
        } catch (t: Throwable) {
            Logger.w("location read failed", t)
            null to null
        }
    }
}
