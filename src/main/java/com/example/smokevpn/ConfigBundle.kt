/*
 * Carries one VPN connection's settings between three encodings: Intent extras for a service
 * start, a loose argument map, and a private SharedPreferences file holding a pending connect.
 * Extras and prefs use the same companion key strings, and fromMap reads the same literal names.
 * Lists travel in Intents as string array lists but are stored in prefs as newline-joined strings
 * and split back on load. Every reader fills absent values with the same defaults (port 443, TCP
 * on, keepalive 10, flags off, empty strings and lists). In fromMap a value of the wrong runtime
 * type falls back to its default too.
 */
package com.example.smokevpn

import android.content.Context
import android.content.Intent

/**
 * Connection and app-level config keys shared between Intent extras, argument maps
 * and the pending-connect SharedPreferences store.
 */
data class ConfigBundle(
    val serverIps: List<String>,
    val serverPort: Int,
    val useTcp: Boolean,
    val myKey: String,
    val serverKey: String,
    val proxyTrick: Boolean,
    val dns: String,
    val tlsServername: String,
    val keepaliveIdleSecs: Int,
    val killSwitch: Boolean = false,
    val bypassApps: List<String> = emptyList(),
    val serverDisplay: String = "",
) {
    /** Persist to SharedPreferences. */
    fun saveToPrefs(context: Context) {
        // Lists are joined with "\n", so ["a", "b"] is stored as "a\nb" and an empty list as "".
        // apply() commits the edit in memory at once and writes it to disk in the background.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString(SERVER_IPS, serverIps.joinToString("\n"))
            .putInt(SERVER_PORT, serverPort)
            .putBoolean(USE_TCP, useTcp)
            .putString(MY_KEY, myKey)
            .putString(SERVER_KEY, serverKey)
            .putBoolean(PROXY_TRICK, proxyTrick)
            .putString(DNS, dns)
            .putString(TLS_SERVERNAME, tlsServername)
            .putInt(KEEPALIVE_IDLE_SECS, keepaliveIdleSecs)
            .putBoolean(KILL_SWITCH, killSwitch)
            .putString(BYPASS_APPS, bypassApps.joinToString("\n"))
            .putString(SERVER_DISPLAY, serverDisplay)
            .apply()
    }

    /** Attach all fields as Intent extras. */
    fun putInto(intent: Intent) {
        // putStringArrayListExtra takes an ArrayList, so each List is copied into one. fromIntent
        // reads these keys back with getStringArrayListExtra to match.
        intent.putStringArrayListExtra(SERVER_IPS, ArrayList(serverIps))
        intent.putExtra(SERVER_PORT, serverPort)
        intent.putExtra(USE_TCP, useTcp)
        intent.putExtra(MY_KEY, myKey)
        intent.putExtra(SERVER_KEY, serverKey)
        intent.putExtra(PROXY_TRICK, proxyTrick)
        intent.putExtra(DNS, dns)
        intent.putExtra(TLS_SERVERNAME, tlsServername)
        intent.putExtra(KEEPALIVE_IDLE_SECS, keepaliveIdleSecs)
        intent.putExtra(KILL_SWITCH, killSwitch)
        intent.putStringArrayListExtra(BYPASS_APPS, ArrayList(bypassApps))
        intent.putExtra(SERVER_DISPLAY, serverDisplay)
    }

    /**
     * Each key string is shared by Intent extras and the prefs file. fromMap spells out the same
     * names as literals, so renaming a value here also means changing those literals.
     */
    companion object {
        /**
         * Name of the SharedPreferences file that only saveToPrefs, fromPrefs and clearPrefs
         * touch.
         */
        private const val PREFS_NAME = "smoke_pending"
        private const val SERVER_IPS = "serverIps"
        private const val SERVER_PORT = "serverPort"
        private const val USE_TCP = "useTcp"
        private const val MY_KEY = "myKey"
        private const val SERVER_KEY = "serverKey"
        private const val PROXY_TRICK = "proxyTrick"
        private const val DNS = "dns"
        private const val TLS_SERVERNAME = "tlsServername"
        private const val KEEPALIVE_IDLE_SECS = "keepaliveIdleSecs"
        private const val KILL_SWITCH = "killSwitch"
        private const val BYPASS_APPS = "bypassApps"
        private const val SERVER_DISPLAY = "serverDisplay"

        /** Delete the saved pending config. */
        fun clearPrefs(context: Context) {
            // Removes every key in the pending file. A later fromPrefs then returns a bundle built
            // entirely from defaults, with empty serverIps.
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().clear().apply()
        }

        /**
         * Reconstruct a bundle from a service start Intent.
         * Returns null only when *serverIps* is missing or empty.
         */
        fun fromIntent(intent: Intent): ConfigBundle? {
            // Only the IP list decides whether the Intent holds a config; every other field has a
            // fallback below.
            val ips = intent.getStringArrayListExtra(SERVER_IPS)
            // Both a missing extra and an empty list return null, so callers cannot tell the two
            // apart.
            if (ips.isNullOrEmpty()) return null
            return ConfigBundle(
                serverIps = ips,
                serverPort = intent.getIntExtra(SERVER_PORT, 443),
                useTcp = intent.getBooleanExtra(USE_TCP, true),
                myKey = intent.getStringExtra(MY_KEY) ?: "",
                serverKey = intent.getStringExtra(SERVER_KEY) ?: "",
                proxyTrick = intent.getBooleanExtra(PROXY_TRICK, false),
                dns = intent.getStringExtra(DNS) ?: "",
                tlsServername = intent.getStringExtra(TLS_SERVERNAME) ?: "",
                keepaliveIdleSecs = intent.getIntExtra(KEEPALIVE_IDLE_SECS, 10),
                killSwitch = intent.getBooleanExtra(KILL_SWITCH, false),
                bypassApps = intent.getStringArrayListExtra(BYPASS_APPS) ?: emptyList(),
                serverDisplay = intent.getStringExtra(SERVER_DISPLAY) ?: "",
            )
        }

        /** Build a bundle from an argument map. */
        @Suppress("UNCHECKED_CAST")
        fun fromMap(map: Map<String, Any?>): ConfigBundle = ConfigBundle(
            serverIps = map["serverIps"] as? List<String> ?: emptyList(),
            serverPort = map["serverPort"] as? Int ?: 443,
            useTcp = map["useTcp"] as? Boolean ?: true,
            myKey = map["myKey"] as? String ?: "",
            serverKey = map["serverKey"] as? String ?: "",
            proxyTrick = map["proxyTrick"] as? Boolean ?: false,
            dns = map["dns"] as? String ?: "",
            tlsServername = map["tlsServername"] as? String ?: "",
            keepaliveIdleSecs = map["keepaliveIdleSecs"] as? Int ?: 10,
            killSwitch = map["killSwitch"] as? Boolean ?: false,
            bypassApps = map["bypassApps"] as? List<String> ?: emptyList(),
            serverDisplay = map["serverDisplay"] as? String ?: "",
        )

        /** Load the last saved bundle. */
        fun fromPrefs(context: Context): ConfigBundle {
            // Never returns null. When nothing is saved, the result has empty serverIps, so
            // callers must check that themselves.
            val p = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // takeIf skips splitting empty strings, because "".split("\n") yields [""] rather than
            // an empty list. A saved empty list therefore round-trips as empty.
            return ConfigBundle(
                serverIps = p.getString(SERVER_IPS, "")
                    ?.takeIf { it.isNotEmpty() }?.split("\n") ?: emptyList(),
                serverPort = p.getInt(SERVER_PORT, 443),
                useTcp = p.getBoolean(USE_TCP, true),
                myKey = p.getString(MY_KEY, "") ?: "",
                serverKey = p.getString(SERVER_KEY, "") ?: "",
                proxyTrick = p.getBoolean(PROXY_TRICK, false),
                dns = p.getString(DNS, "") ?: "",
                tlsServername = p.getString(TLS_SERVERNAME, "") ?: "",
                keepaliveIdleSecs = p.getInt(KEEPALIVE_IDLE_SECS, 10),
                killSwitch = p.getBoolean(KILL_SWITCH, false),
                bypassApps = p.getString(BYPASS_APPS, "")
                    ?.takeIf { it.isNotEmpty() }?.split("\n") ?: emptyList(),
                serverDisplay = p.getString(SERVER_DISPLAY, "") ?: "",
            )
        }
    }
}
