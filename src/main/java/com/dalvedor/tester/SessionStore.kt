package com.dalvedor.tester

import android.content.Context

/** Keeps the session token in the app's SharedPreferences, so a signed-in tester stays signed in. */
class SessionStore(context: Context) {
    private val prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE)

    fun token(): String? = prefs.getString("token", null)
    /**
     * apply() writes to disk in the background, but token() sees the new value at once.
     */
    fun saveToken(token: String) = prefs.edit().putString("token", token).apply()
    fun clear() = prefs.edit().remove("token").apply()
}
