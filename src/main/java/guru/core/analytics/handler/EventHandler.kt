/*
 * Fans analytics status codes out to callbacks held by one lazily built shared instance: each
 * listener gets the code's integer value and an optional string payload, and a map payload is
 * turned into JSON first.
 */
package guru.core.analytics.handler

import guru.core.analytics.utils.GsonUtil
import java.util.concurrent.CopyOnWriteArraySet

class EventHandler private constructor() {
    companion object {
        val INSTANCE: EventHandler by lazy { EventHandler() }
    }

    /**
     * A copy-on-write set, so notifying walks a snapshot: a callback may add or remove listeners
     * mid-loop, and adding the same function object twice keeps one entry.
     */
    private val listeners: CopyOnWriteArraySet<(Int, String?) -> Unit> = CopyOnWriteArraySet()

    fun addEventHandler(callback: (code:Int, payload:String?) -> Unit) {
        listeners.add(callback)
    }

    fun clearEventHandler() {
        listeners.clear()
    }

    fun hasListener():Boolean{
        return listeners.isNotEmpty()
    }

    fun notifyEventHandler(code: AnalyticsCode, payload:String? = null) {
        if (listeners.isNullOrEmpty()) return
        for (handler in listeners) {
            handler.invoke(code.code, payload)
        }
    }

    fun removeEventHandler(callback: (code:Int, payload:String?) -> Unit) {
        listeners.remove(callback)
    }

    /**
     * A null or empty map becomes a null payload; otherwise Gson serializes it, and that work is
     * skipped when nobody listens.
     */
    fun notifyEventHandler(code: AnalyticsCode, payload:Map<String,Any?>?) {
        if (listeners.isNullOrEmpty()) return
        notifyEventHandler(code, if(payload?.isNotEmpty() == true) GsonUtil.gson.toJson(payload) else null)
    }
}
