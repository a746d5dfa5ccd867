package com.selnovel.display

import android.content.Context
import android.content.SharedPreferences
import android.os.Build

import java.util.UUID

// Pairing state for this TV. Tokens are sealed via PairCrypto where available, else stored as "plain:".
object PairStore {
    private const val PREFS = "selnovel_display"

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    // A stable random id for this TV, generated once and kept.
    fun clientId(context: Context): String {
        val p = prefs(context)
        // A stored empty string counts as missing and is replaced; the return inside let exits
        // clientId early.
        p.getString("clientId", null)?.let { if (it.isNotEmpty()) return it }
        val fresh = UUID.randomUUID().toString().replace("-", "")
        // apply writes in the background, but the in-memory preferences already hold the new id,
        // so later calls in this process return it.
        p.edit().putString("clientId", fresh).apply()
        return fresh
    }

    fun savedId(context: Context): String? = prefs(context).getString("serverId", null)
    fun savedHost(context: Context): String? = prefs(context).getString("host", null)
    /**
     * Falls back to 47211 when no port is saved, so unlike the other getters this never returns
     * null.
     */
    fun savedPort(context: Context): Int = prefs(context).getInt("port", 47211)
    fun savedName(context: Context): String? = prefs(context).getString("serverName", null)

    // Optional label; a blank one reads as null.
    fun tvLabel(context: Context): String? =
        prefs(context).getString("tvLabel", null)?.trim()?.takeIf { it.isNotEmpty() }

    fun saveTvLabel(context: Context, name: String) {
        prefs(context).edit().putString("tvLabel", name.trim()).apply()
    }

    fun clearTvLabel(context: Context) {
        prefs(context).edit().remove("tvLabel").apply()
    }

    /**
     * Removes the current server entry and that server's token, monitor key and mirror flag;
     * entries under other server ids remain.
     */
    fun clearPair(context: Context) {
        val p = prefs(context)
        val id = p.getString("serverId", null)
        val e = p.edit().remove("serverId").remove("host").remove("port").remove("serverName")
        // Without a saved id no per-server keys can be named, so only the four shared entries are
        // removed.
        if (!id.isNullOrEmpty()) {
            e.remove("tok.$id").remove("mon.$id").remove("mirror.$id")
        }
        e.apply()
    }

    /**
     * Overwrites the single current-server slot; tokens stored under an earlier id are left in
     * place.
     */
    fun saveServer(context: Context, serverId: String, host: String, port: Int, name: String) {
        prefs(context).edit()
            .putString("serverId", serverId)
            .putString("host", host)
            .putInt("port", port)
            .putString("serverName", name)
            .apply()
    }

    fun token(context: Context, serverId: String): String? {
        val stored = prefs(context).getString("tok.$serverId", null) ?: return null
        return open(stored)
    }

    fun saveToken(context: Context, serverId: String, token: String) {
        prefs(context).edit().putString("tok.$serverId", seal(token)).apply()
    }

    fun monitorKey(context: Context, serverId: String): String? =
        prefs(context).getString("mon.$serverId", null)

    // Mirror flag for the monitor key; off by default.
    fun monitorMirror(context: Context, serverId: String): Boolean =
        prefs(context).getBoolean("mirror.$serverId", false)

    /**
     * Key and flag go in one edit so they are committed together.
     */
    fun saveMonitor(context: Context, serverId: String, key: String, mirror: Boolean) {
        prefs(context).edit()
            .putString("mon.$serverId", key)
            .putBoolean("mirror.$serverId", mirror)
            .apply()
    }

    /**
     * On API 23 and up PairCrypto seals the token; any exception falls back to the prefixed form,
     * so saveToken always stores a value.
     */
    private fun seal(plain: String): String = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        try { PairCrypto.seal(plain) } catch (_: Exception) { "plain:$plain" }
    } else "plain:$plain"

    private fun open(sealed: String): String? {
        // The prefix is six characters long, so substring(6) returns the token exactly as passed
        // to seal.
        if (sealed.startsWith("plain:")) return sealed.substring(6)
        // A sealed value read below API 23, or one PairCrypto.open throws on, reads as null, the
        // same as no token.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return null
        return try { PairCrypto.open(sealed) } catch (_: Exception) { null }
    }
}
