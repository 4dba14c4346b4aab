/*
 * Wraps the default SharedPreferences with typed getters and write helpers that share one Editor.
 * Each write stages its change on that editor, then saves it. It commits synchronously when
 * isCommit is true and applies asynchronously otherwise, and the shorter overloads apply. The
 * object needs ContextUtil to be set up before it is first touched.
 */
package com.soldavex.lawer.util.persistence

import android.content.SharedPreferences
import android.preference.PreferenceManager
import com.soldavex.lawer.util.ContextUtil

object SPUtil {

    private val sp: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(ContextUtil.context)
    /**
     * One editor is reused for every write instead of creating a new one per call.
     */
    private val edit: SharedPreferences.Editor = sp.edit()

    fun <E> put(key: String, value: E, isCommit: Boolean) {

        // A value of any other type stages nothing, but the save below still runs.
        when (value) {
            is String -> edit.putString(key, value)
            is Long -> edit.putLong(key, value)
            is Int -> edit.putInt(key, value)
            is Float -> edit.putFloat(key, value)
            is Boolean -> edit.putBoolean(key, value)
        }

        if (isCommit) {
            edit.commit()
        } else {
            edit.apply()
        }
    }

    fun <E> put(key: String, value: E) = put(key, value, false)

    /**
     * Missing keys give null, -1 or false, so a stored -1 or false cannot be told apart from an
     * absent key.
     */
    fun getString(key: String) = sp.getString(key, null)
    fun getInt(key: String) = sp.getInt(key, -1)
    fun getLong(key: String) = sp.getLong(key, -1L)
    fun getBoolean(key: String) = sp.getBoolean(key, false)
    fun getFloat(key: String) = sp.getFloat(key, -1F)

    fun getAll() = sp.all
    /**
     * Use contains to tell a stored default-looking value from a missing key.
     */
    fun contains(key: String) = sp.contains(key)

    fun remove(key: String, isCommit: Boolean) {
        edit.remove(key)
        if (isCommit) {
            edit.commit()
        } else {
            edit.apply()
        }
    }

    fun remove(key: String) = remove(key, false)

    fun clear(isCommit: Boolean) {
        // Stages removal of every key in this preferences file.
        edit.clear()
        if (isCommit) {
            edit.commit()
        } else {
            edit.apply()
        }
    }

    fun clear() = clear(false)
}
