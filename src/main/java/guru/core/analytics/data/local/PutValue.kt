/*
 * Reads and writes SharedPreferences values by matching a Kotlin class's simple name to the typed
 * getter or putter for String, Int, Long, Float or Boolean. Any other type makes both functions
 * throw an Error.
 */
package guru.core.analytics.data.local

import android.content.SharedPreferences
import kotlin.reflect.KClass

/**
 * Generate default value if not defined.
 */
private fun <T : Any> getDefault(kc: KClass<T>): T? {
    // Matching is by simple name only; String and any unlisted type fall through to null.
    return when (kc.simpleName) {
        Int::class.simpleName -> -1
        Long::class.simpleName -> -1L
        Float::class.simpleName -> -1F
        Boolean::class.simpleName -> false
        else -> null
    } as T
}

/**
 * Get value from preferences
 */
fun <T : Any> SharedPreferences.getFromPreference(
    clazz: KClass<T>,
    default: T?,
    key: String
): T {
    return when (clazz.simpleName) {
        // A null default becomes a per-type fallback, so a missing Long key with no default reads
        // as -1L.
        String::class.simpleName -> getString(key, (default ?: "") as String) as T
        Int::class.simpleName -> getInt(key, (default ?: -1) as Int) as T
        Long::class.simpleName -> getLong(key, (default ?: -1L) as Long) as T
        Float::class.simpleName -> getFloat(key, (default ?: -1F) as Float) as T
        Boolean::class.simpleName -> getBoolean(key, (default ?: false) as Boolean) as T
        else -> {
            throw Error("Not found type!")
        }
    }
}

/**
 * Put value to preferences
 */
fun SharedPreferences.Editor.putValue(clazz: KClass<*>, value: Any, key: String) {
    // The value's runtime type must match clazz, or the cast throws ClassCastException before
    // anything is put.
    when (clazz.simpleName) {
        String::class.simpleName -> putString(key, value as String)
        Int::class.simpleName -> putInt(key, value as Int)
        Long::class.simpleName -> putLong(key, value as Long)
        Float::class.simpleName -> putFloat(key, value as Float)
        Boolean::class.simpleName -> putBoolean(key, value as Boolean)
        else -> {
            throw Error("Not found type!")
        }
    }
}
