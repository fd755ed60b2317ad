/*
 * Backs Kotlin property delegates with SharedPreferences: a subclass declares a var by bind(key) {
 * default }. Reads go through getFromPreference with the property's class and default. Writes
 * store the value under the key, or remove the key when the value is null.
 */
package guru.core.analytics.data.local

import android.content.Context
import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KClass
import kotlin.reflect.KProperty
import kotlin.reflect.typeOf

/**
 * Base of the SDK's settings: each bound property is kept under its key in the SharedPreferences
 * of the given name.
 */
open class PreferenceHolder(context: Context, name: String) {

    private val preferences: SharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    fun getSharedPreferencesDirectly(): SharedPreferences = preferences

    /**
     * The reified type's classifier picks the stored kind; a property of Int? gives Int::class.
     */
    protected inline fun <reified T> bind(key: String, noinline default: () -> T): ReadWriteProperty<Any, T?> =
        bind(typeOf<T>().classifier as KClass<*>, key, default)

    /**
     * PublishedApi lets the public inline bind call this internal overload.
     */
    @PublishedApi
    internal fun <T> bind(clazz: KClass<*>, key: String, default: () -> T): ReadWriteProperty<Any, T?> =
        object : ReadWriteProperty<Any, T?> {
            @Suppress("UNCHECKED_CAST")
            override fun getValue(thisRef: Any, property: KProperty<*>): T? =
                preferences.getFromPreference(clazz as KClass<Any>, default(), key) as T?

            override fun setValue(thisRef: Any, property: KProperty<*>, value: T?) {
                val editor = preferences.edit()
                // Writing null removes the key, so the next read falls back to the default.
                if (value == null) editor.remove(key) else editor.putValue(clazz, value, key)
                // apply changes the in-memory preferences at once and writes to disk in the
                // background.
                editor.apply()
            }
        }
}
