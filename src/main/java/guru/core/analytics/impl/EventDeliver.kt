package guru.core.analytics.impl

import guru.core.analytics.data.model.AnalyticsOptions
import guru.core.analytics.data.model.EventItem

/**
 * EventDispatcher implements this. It holds events in memory until started, while properties go
 * straight to EventInfoStore.
 */
interface EventDeliver {

    /**
     * 记录事件
     * @param item 事件实体
     * @param options 事件选项
     */
    fun deliverEvent(item: EventItem, options: AnalyticsOptions)

    /**
     * 保存属性
     */
    fun deliverProperty(name: String, value: String)

    /**
     * 删除属性
     * @param keys 属性 ID 集合
     */
    fun removeProperties(keys: Set<String>)
}
