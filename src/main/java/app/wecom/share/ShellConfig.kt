/*
 * Holds the shell app's configuration, which has a production and a test environment, and picks
 * one of them from the "environment" preference. At construction the config comes from the JSON
 * cached in the "shell_environment" preferences, or from built-in defaults when that cache is
 * absent or unreadable. loadConfigAsync then refreshes it on a background thread: it reapplies the
 * cache, fetches the remote document, stores it in config and writes it back to the cache,
 * reporting each step through the callback. config and source are volatile so that writes from
 * that worker thread are seen by readers on other threads.
 */
package app.wecom.share

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.yyt.cewei.yyt.MainActivity
import functions.ValueHandler
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class ShellConfig(activity: MainActivity) {
    @JvmField
    val prefs: SharedPreferences =
        activity.applicationContext.getSharedPreferences("shell_environment", Context.MODE_PRIVATE)
    /**
     * This flag alone does not turn logging on: isEnabled also requires the selected environment's
     * alwaysShowLog to be true.
     */
    @Volatile var enabled = false

    @Volatile
    var config: ShellAppConfig =
        loadCachedConfig(prefs) ?: ShellAppConfig(
            1,
            ShellEnvironmentConfig(
                "production",
                "https://app.alpha-site.example",
                false,
            ),
            ShellEnvironmentConfig(
                "test",
                "https://tapp.beta-site.example",
                false,
            ),
        )

    @Volatile
    var source: String = if (loadCachedConfig(prefs) == null) "fallback" else "cache"

    /**
     * envConfig is a getter, so reading it here uses prefs and config, which are already
     * initialized above.
     */
    init {
        Log.i(
            "YYTAI-ShellConfig",
            "应用配置初始来源=$source，环境=${envConfig.environment}，Origin=${envConfig.webOrigin}",
        )
    }

    val isEnabled: Boolean get() = enabled && envConfig.alwaysShowLog

    /**
     * Callbacks arrive on a background thread with the Boolean "remote". The callback can fire twice:
     * first false with the cache, then true with the fetched config.
     */
    fun loadConfigAsync(callback: ValueHandler) {
        // Runs off the calling thread because fetchConfig blocks on the network for up to 8 s to
        // connect and 8 s per read. The callback runs at least once. A failed fetch calls back
        // with false only when there was no cache, so when a cache exists a failure adds no second
        // call and the cached config stays in place.
        Thread {
            var cached = loadCachedConfig(prefs)
            if (cached != null) {
                config = cached
                source = "cache"
                callback.invoke(false)
            }
            try {
                val fetched = fetchConfig()
                config = fetched
                source = "interface"
                saveCachedConfig(prefs, fetched)
                callback.invoke(true)
            } catch (error: Throwable) {
                if (cached == null) {
                    callback.invoke(false)
                }
            }
        }.start()
    }

    /**
     * Any stored value other than "test", including a missing one, selects production; for example
     * "staging" yields config.production.
     */
    val envConfig: ShellEnvironmentConfig
        get() {
            val environment = if (prefs.getString("environment", "production") == "test") {
                "test"
            } else {
                "production"
            }
            return if (environment == "test") config.test else config.production
        }

    companion object {
        /** The config cached by the last successful fetch, or null when there is none or it is unreadable. */
        fun loadCachedConfig(prefs: SharedPreferences): ShellAppConfig? {
            // A missing key returns null directly, and a parse failure such as a JSONException or
            // a missing field becomes null through runCatching.
            val cached = prefs.getString("config", null) ?: return null
            return runCatching { parseConfig(JSONObject(cached)) }.getOrNull()
        }

        /**
         * Writes the same shape that parseConfig reads, so the next loadCachedConfig restores this
         * config; apply() commits to disk asynchronously.
         */
        fun saveCachedConfig(prefs: SharedPreferences, config: ShellAppConfig) {
            val document = JSONObject()
                .put("appVersionId", config.configVersion)
                .put("production", environmentJson(config.production))
                .put("test", environmentJson(config.test))
            prefs.edit().putString("config", document.toString()).apply()
        }

        /** Reads a config document: {"appVersionId", "production": {...}, "test": {...}}. */
        fun parseConfig(data: JSONObject): ShellAppConfig =
            ShellAppConfig(
                data.getInt("appVersionId"),
                parseEnvironment(data.getJSONObject("production")),
                parseEnvironment(data.getJSONObject("test")),
            )

        /**
         * environment and webOrigin are required, and getString throws when either is missing;
         * alwaysShowLog defaults to false.
         */
        private fun parseEnvironment(data: JSONObject) =
            ShellEnvironmentConfig(data.getString("environment"), data.getString("webOrigin"), data.optBoolean("alwaysShowLog", false))

        private fun environmentJson(config: ShellEnvironmentConfig) =
            JSONObject()
                .put("environment", config.environment)
                .put("webOrigin", config.webOrigin)
                .put("alwaysShowLog", config.alwaysShowLog)

        /**
         * A blocking GET with 8 s connect and read timeouts and caching disabled. Any non-2xx
         * status, or a body whose "success" is not true, throws; otherwise the config is read from
         * the body's "data" object. The connection is disconnected on every path, including a
         * throw.
         */
        fun fetchConfig(): ShellAppConfig {
            val connection = URL("https://edi.alpha-site.example/app/config").openConnection() as HttpURLConnection
            try {
                connection.requestMethod = "GET"
                connection.connectTimeout = 8000
                connection.readTimeout = 8000
                connection.useCaches = false
                connection.setRequestProperty("Cache-Control", "no-cache")
                if (connection.responseCode !in 200..299) {
                    throw IllegalArgumentException("配置接口请求失败")
                }
                val response = connection.inputStream.bufferedReader().use { it.readText() }
                val body = JSONObject(response)
                if (!body.optBoolean("success", false)) {
                    throw IllegalArgumentException("配置接口返回失败")
                }
                return parseConfig(body.getJSONObject("data"))
            } finally {
                connection.disconnect()
            }
        }
    }
}
