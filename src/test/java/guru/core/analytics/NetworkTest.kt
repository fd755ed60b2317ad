/*
 * Checks ConnectionStateMonitor. The same state reported twice is emitted once. Losing one of two
 * networks keeps the state connected. Listeners get one lost code and one available code. The
 * network's return enqueues a one-time upload beside the periodic one.
 */
package guru.core.analytics

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.work.WorkManager
import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.handler.EventHandler
import guru.core.analytics.impl.AnalyticsWorker
import guru.core.analytics.impl.ConnectionStateMonitor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class NetworkTest {

    @Test
    fun networkChangesAreNotifiedOnceAndItsReturnStartsTheUpload() {
        val app = RuntimeEnvironment.getApplication()
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val internet = ShadowNetworkCapabilities.newInstance()
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // Gives the active network internet, so the monitor starts in the connected state.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, internet)
        startSdk()
        val codes = mutableListOf<Int>()
        EventHandler.INSTANCE.addEventHandler { code, _ -> codes += code }
        val states = mutableListOf<Boolean>()
        // Subscribing after start first yields the current state, true.
        ConnectionStateMonitor.connectStateFlowable.subscribe { states += it }
        val network = ShadowNetwork.newInstance(1)

        ConnectionStateMonitor.onLost(network)
        // A second loss of the same network changes nothing.
        ConnectionStateMonitor.onLost(network)
        ConnectionStateMonitor.onAvailable(network)
        ConnectionStateMonitor.onAvailable(network)
        // Losing one of two connected networks keeps the state connected.
        ConnectionStateMonitor.onAvailable(ShadowNetwork.newInstance(2))
        ConnectionStateMonitor.onLost(network)

        // The states are: connected at start, lost, then back.
        assertEquals(listOf(true, false, true), states)
        // Codes 21 and 22 are the network notices; other codes are filtered out.
        assertEquals(listOf(AnalyticsCode.NETWORK_LOST.code, AnalyticsCode.NETWORK_AVAILABLE.code), codes.filter { it in 21..22 })
        // The periodic work and the one-time upload that the network's return enqueued.
        assertEquals(2, WorkManager.getInstance(app).getWorkInfosByTag(AnalyticsWorker.WORKER_TAG).get().size)
    }
}
