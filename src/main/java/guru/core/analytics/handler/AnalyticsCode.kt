package guru.core.analytics.handler

/**
 * Listeners receive only the Int code, never the enum, so each value must stay unique and
 * unchanged. The values fall into bands: 1-2 for WorkManager state, 11-16 for work results, 21-27
 * for network, lifecycle and Cronet state, 101-109 for errors, 1001-1002 for app events and
 * 100001-100009 for initialization steps.
 */
enum class AnalyticsCode(val code:Int) {
    /**
     * WorkManager 启动成功
     */
    STATE_INITIALIZED(1),

    /**
     * WorkManager 启动上传等任务
     */
    STATE_START_WORK(2),

    /**
     * 生成 DeviceInfo
     */
    INIT_DEVICE_INFO(11),

    /**
     * 清理过期数据成功
     */
    DELETE_EXPIRED(12),

    /**
     * 上传数据成功
     */
    UPLOAD_SUCCESS(13),

    /**
     * 上传数据未成功
     */
    UPLOAD_FAIL(14),

    /**
     * 周期性执行任务
     */
    PERIODIC_WORK_ENQUEUE(15),

    /**
     * 允许上传
     */
    ENABLE_UPLOAD(16),

    /**
     * 网络可用
     */
    NETWORK_AVAILABLE(21),

    /**
     * 网络不可用
     */
    NETWORK_LOST(22),

    /**
     * 应用进入前台
     */
    LIFECYCLE_START(23),

    /**
     * 应用进入后台
     */
    LIFECYCLE_PAUSE(24),

    /**
     * CRONET 初始化成功
     */
    CRONET_INIT_SUCCESS(25),

    /**
     * CRONET 可用，但是初始化失败
     */
    CRONET_INIT_FAIL(26),

    /**
     * CRONET 可用，但是初始化异常
     */
    CRONET_INIT_EXCEPTION(27),

    /**
     * 上传数据失败
     */
    ERROR_API(101),

    /**
     * 上传数据返回值异常
     */
    ERROR_RESPONSE(102),

    /**
     * 设置 CacheControl 失败
     */
    ERROR_CACHE_CONTROL(103),

    /**
     * 清理本地过期数据失败
     */
    ERROR_DELETE_EXPIRED(104),

    /**
     * 设置离线标识失败
     */
    ERROR_LOAD_MARK(105),

    /**
     * DNS 解析出错
     */
    ERROR_DNS(106),

    /**
     * 数据压缩失败
     */
    ERROR_ZIP(107),

    /**
     * DNS CACHE 失败
     */
    ERROR_DNS_CACHE(108),

    /**
     * Cronet 拦截器失败
     */
    ERROR_CRONET_INTERCEPTOR(109),

    /**
     * 第一次打开应用
     */
    EVENT_FIRST_OPEN(1001),

    /**
     * 前后台切换
     */
    EVENT_FG(1002),

    /**
     * 初始化步骤-1
     */
    INIT_STEP_1(100001),

    /**
     * 初始化步骤-2
     */
    INIT_STEP_2(100002),

    /**
     * 初始化步骤-3
     */
    INIT_STEP_3(100003),

    /**
     * 初始化步骤-4
     */
    INIT_STEP_4(100004),

    /**
     * 初始化步骤-5
     */
    INIT_STEP_5(100005),

    /**
     * 初始化步骤-6
     */
    INIT_STEP_6(100006),

    /**
     * 初始化步骤-7
     */
    INIT_STEP_7(100007),

    /**
     * 初始化步骤-8
     */
    INIT_STEP_8(100008),

    /**
     * 初始化步骤-9
     */
    INIT_STEP_9(100009),
}
