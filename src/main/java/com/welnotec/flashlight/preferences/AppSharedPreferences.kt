/*
 * Reads and writes booleans and ints in one private preferences file, reached from any screen
 * through a context. The two boolean getters differ only in the default for a key never written,
 * so one unset key reads true through one getter and false through the other.
 */
package com.welnotec.flashlight.preferences

import android.content.Context
import android.content.SharedPreferences

object AppSharedPreferences {

    /**
     * The one preferences file of the app
     */
    private fun preferences(context: Context): SharedPreferences =
            context.getSharedPreferences("flashlight_preferences", Context.MODE_PRIVATE)

    fun getSharedBooleanDefaultTrue(context: Context, key: String): Boolean =
            preferences(context).getBoolean(key, true)

    fun getSharedBooleanDefaultFalse(context: Context, key: String): Boolean =
            preferences(context).getBoolean(key, false)

    fun setSharedBoolean(context: Context, key: String, value: Boolean) {
        // apply changes the in-memory values at once and writes to disk later, so a read straight
        // after sees the new value.
        preferences(context).edit().putBoolean(key, value).apply()
    }

    fun getSharedInt(context: Context, key: String, defaultValue: Int): Int =
            preferences(context).getInt(key, defaultValue)

    fun setSharedInt(context: Context, key: String, value: Int) {
        preferences(context).edit().putInt(key, value).apply()
    }
}
