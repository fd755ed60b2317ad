/*
 * One helper that tells whether the device can reach the internet right now.
 */
package guru.core.analytics.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

object AndroidUtils {

    /**
     * Whether the active network has internet, as ConnectivityManager reports it.
     */
    fun isInternetAvailable(context: Context): Boolean {
        // A missing service or an active network without capabilities gives false instead of
        // throwing.
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val capabilities = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }
}
