/*
 * Wraps one private SharedPreferences file with typed save and get calls, and stores whole objects
 * as JSON through Gson. The FCM, code and plain string savers all write to the same key space, so
 * a key saved through any one of them is read back by the others.
 */
package com.evdatec.signage.sharedpreference

import android.content.Context
import android.content.SharedPreferences

import com.google.gson.Gson

class SharedPreferenceHelper(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences("signage_prefs", Context.MODE_PRIVATE)

    private val gson = Gson()

    fun saveFcm(key: String, value: String) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // get right after a save already sees the new value.
        prefs.edit().putString(key, value).apply()
    }

    fun getFcm(key: String, value: String? = null): String? {
        return prefs.getString(key, value)
    }


    // Storing a boolean
    fun saveBoolean(key: String, value: Boolean) {
        prefs.edit().putBoolean(key, value).apply()
    }

    fun getBoolean(key: String, defaultValue: Boolean = false): Boolean {
        return prefs.getBoolean(key, defaultValue)
    }

    // Storing a string code
    fun saveCode(key: String, value: String) {
        prefs.edit().putString(key, value).apply()
    }

    fun getCode(key: String, defaultValue: String? = null): String? {
        return prefs.getString(key, defaultValue)
    }

    fun <T> saveObject(key: String, obj: T) {
        val json = gson.toJson(obj)
        prefs.edit().putString(key, json).apply()
    }

    fun <T> getObject(key: String, clazz: Class<T>): T? {
        val json = prefs.getString(key, null)
        // A missing key gives null; otherwise the stored JSON is parsed back into the given class.
        return if (json != null) gson.fromJson(json, clazz) else null
    }
    // Storing a string value
    fun saveString(key: String, value: String) {
        prefs.edit().putString(key, value).apply()
    }

    fun getString(key: String, defaultValue: String? = null): String? {
        return prefs.getString(key, defaultValue)
    }

    fun remove(key: String) {
        prefs.edit().remove(key).apply()
    }

    fun clear() {
        // Removes every key in the file, including those written by the other save methods.
        prefs.edit().clear().apply()
    }
}
