/*
 * Keeps a snapshot of device and app facts. setDeviceInfo builds it, and EventEngine puts it into
 * every upload body; the map stays empty until setDeviceInfo runs.
 */
package guru.core.analytics.data.store

import android.content.Context
import android.os.Build
import java.util.Locale
import java.util.TimeZone

object DeviceInfoStore {

    /**
     * The device and app facts sent with each upload.
     */
    @Volatile
    var deviceInfo: Map<String, Any?> = emptyMap()
        private set

    fun setDeviceInfo(context: Context) {
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        // The whole map is replaced in one write to a volatile field, so a reader sees either the
        // old snapshot or the new one, never a mix.
        deviceInfo = mapOf(
            "packageName" to context.packageName,
            "appVersion" to packageInfo.versionName,
            "versionCode" to packageInfo.longVersionCode,
            "brand" to Build.BRAND,
            "model" to Build.MODEL,
            "osVersion" to Build.VERSION.RELEASE,
            "sdkInt" to Build.VERSION.SDK_INT,
            "language" to Locale.getDefault().toLanguageTag(),
            "timeZone" to TimeZone.getDefault().id
        )
    }
}
