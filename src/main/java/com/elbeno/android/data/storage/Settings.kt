/*
 * Keeps app settings in one private SharedPreferences file named after the package, read and
 * written through typed getters and setters keyed by string. Each setter opens its own editor and
 * commits with apply. Objects are serialized by Gson to JSON and stored as strings under the same
 * keys, so getString on an object key returns the raw JSON.
 */
package com.elbeno.android.data.storage

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.elbeno.android.VNumApp

class Settings {

    /**
     * Resolved at construction, so VNumApp.instance must already be set before any Settings is
     * created.
     */
    private val mPrefs: SharedPreferences = VNumApp.instance
        .getSharedPreferences(VNumApp.instance.packageName, Context.MODE_PRIVATE)

    @PublishedApi internal val mGson = Gson()

    /**
     * Reading a key that was stored with a different type throws ClassCastException, as with the
     * other typed getters.
     */
    fun getString(key: String, defValue: String): String? = mPrefs.getString(key, defValue)
    fun getString(key: String) = getString(key, "")
    fun setString(key: String, value: String) {
        // apply updates the in-memory values at once and writes to disk in the background without
        // reporting failure.
        mPrefs.edit()
            .putString(key, value)
            .apply()
    }

    fun getInt(key: String, defValue: Int) = mPrefs.getInt(key, defValue)
    fun getInt(key: String) = getInt(key, 0)
    fun setInt(key: String, value: Int) {
        mPrefs.edit()
            .putInt(key, value)
            .apply()
    }

    fun getLong(key: String, defValue: Long) = mPrefs.getLong(key, defValue)
    fun getLong(key: String) = getLong(key, 0L)
    fun setLong(key: String, value: Long) {
        mPrefs.edit()
            .putLong(key, value)
            .apply()
    }

    fun getBoolean(key: String, defValue: Boolean) = mPrefs.getBoolean(key, defValue)
    fun getBoolean(key: String) = getBoolean(key, false)
    fun setBoolean(key: String, value: Boolean) {
        mPrefs.edit()
            .putBoolean(key, value)
            .apply()
    }

    fun getFloat(key: String, defValue: Float) = mPrefs.getFloat(key, defValue)
    fun getFloat(key: String): Float = getFloat(key, 0f)
    fun setFloat(key: String, value: Float) {
        mPrefs.edit()
            .putFloat(key, value)
            .apply()
    }

    // Doubles are stored as floats
    fun getDouble(key: String, defValue: Double): Double =
        mPrefs.getFloat(key, defValue.toFloat()).toDouble()
    fun getDouble(key: String): Double = getDouble(key, 0.0)
    /**
     * Precision drops to float, so 0.1 reads back as about 0.10000000149, and the same key can
     * also be read with getFloat.
     */
    fun setDouble(key: String, value: Double) {
        mPrefs.edit()
            .putFloat(key, value.toFloat())
            .apply()
    }

    /**
     * T is reified, so Gson gets the concrete type, nested generics included. A missing key reads
     * as "", for which Gson returns null despite the non-null return type.
     */
    inline fun <reified T : Any> getObject(key: String): T = mGson.fromJson(getString(key),
        object : TypeToken<T>() {}.type)

    fun <T : Any> setObject(key: String, value: T) {
        mPrefs.edit()
            .putString(key, mGson.toJson(value))
            .apply()
    }

    operator fun contains(key: String) = mPrefs.contains(key)

    fun remove(key: String) {
        mPrefs.edit()
            .remove(key)
            .apply()
    }

    /**
     * Inside the scope block, remove resolves to the editor's own method, so all keys are removed
     * in one edit and written by a single apply; with no keys the edit is empty.
     */
    fun remove(vararg keys: String) {
        mPrefs.edit()
            .apply {
                keys.forEach {
                    remove(it)
                }
            }
            .apply()
    }

    fun clear() {
        mPrefs.edit()
            .clear()
            .apply()
    }
}
