/*
 * Tracks whether any cellular or Wi-Fi network is up and exposes that as a stream of booleans.
 * bindConnectionStateChanged seeds the state from a direct check and registers this object as the
 * system network callback. onAvailable and onLost then update a set of live networks, and they
 * push a new value, with a NETWORK_AVAILABLE or NETWORK_LOST notification, only when the overall
 * state flips. Subscribers read connectStateFlowable, which starts with the latest value.
 */
package guru.core.analytics.impl

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import io.reactivex.Flowable
import io.reactivex.BackpressureStrategy
import io.reactivex.subjects.BehaviorSubject
import timber.log.Timber as L
import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.handler.EventHandler
import guru.core.analytics.utils.AndroidUtils

internal object ConnectionStateMonitor : ConnectivityManager.NetworkCallback() {

    private const val TAG = "ConnectionStateMonitor"

    private var networkRequest: NetworkRequest? = null
    /**
     * Starts false until bind seeds it; a BehaviorSubject gives each new subscriber the latest
     * value at once.
     */
    private val connectStateSubject: BehaviorSubject<Boolean> = BehaviorSubject.createDefault(false)
    // Networks that match the request and are up; the state is lost only when none is left.
    private val availableNetworks = mutableSetOf<Network>()

    fun bindConnectionStateChanged(context: Context){
        connectStateSubject.onNext(AndroidUtils.isInternetAvailable(context))
        // The request is built once and reused; with two transport types added, a network with
        // either one matches.
        if (networkRequest == null) {
            networkRequest = NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .build()
        }
        (context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)?.registerNetworkCallback(networkRequest!!,this)
    }

    /**
     * backPressureStrategy 类型
     *
     * Drop    : 直接丢弃新数据
     * Missing : 当订阅者处理不了上游发送过来的消息，不会通知上游继续发送消息（此时数据没有超出缓冲区）
     * Error   : 抛出 MissingBackpressureException 异常
     */
    val connectStateFlowable: Flowable<Boolean>
        get() = connectStateSubject.toFlowable(BackpressureStrategy.DROP)

    override fun onAvailable(network: Network) {
        super.onAvailable(network)
        L.d("ConnectionStateMonitor_onAvailable")
        availableNetworks.add(network)
        // Only the flip from false to true emits, so a second network coming up adds no duplicate
        // event.
        if(connectStateSubject.value != true){
            connectStateSubject.onNext(true)
            EventHandler.INSTANCE.notifyEventHandler( AnalyticsCode.NETWORK_AVAILABLE )
        }
    }

    override fun onLost(network: Network) {
        super.onLost(network)
        L.d("ConnectionStateMonitor_onLost")
        availableNetworks.remove(network)
        // Example: Wi-Fi and cellular are both up and Wi-Fi is lost; cellular is still in the set,
        // so the state stays true and nothing is sent.
        if(availableNetworks.isEmpty() && connectStateSubject.value != false){
            connectStateSubject.onNext(false)
            EventHandler.INSTANCE.notifyEventHandler( AnalyticsCode.NETWORK_LOST )
        }
    }


    fun unbindConnectionStateChanged(context: Context?){
        val cm=context?.getSystemService(Context.CONNECTIVITY_SERVICE)
        if(cm is ConnectivityManager){
            // The set is cleared along with the callback, because no later onLost calls will
            // arrive to empty it. Nothing happens when the context is null or the service is not a
            // ConnectivityManager.
            cm.unregisterNetworkCallback(this)
            availableNetworks.clear()
        }
    }

}
