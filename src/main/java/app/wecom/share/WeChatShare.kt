/*
 * Wraps the WeChat SDK API used to launch a mini program and prepares the data such a request
 * needs. An instance registers the app with WeChat when an app id is set and offers checks that
 * WeChat is installed. The companion's helpers are static. buildMiniProgramRequest validates a
 * JSON payload into a launch request through getUserName, getPath and parseMiniProgramType.
 * downloadImage fetches image bytes only from the listed domains, and compressImage shrinks those
 * bytes under a size limit. Validation failures throw IllegalStateException with a user-facing
 * message.
 */
package app.wecom.share

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import app.pending.NoopLog
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.tencent.mm.opensdk.utils.Log
import com.yyt.cewei.yyt.MainActivity
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class WeChatShare(activity: MainActivity, @JvmField val files: SharedFileStore) {
    /**
     * This is null when the app id string is blank. Otherwise the SDK's logging is replaced with
     * NoopLog before the API is created, and the app is registered once here.
     */
    @JvmField
    val api: IWXAPI? = "YOUR_WECHAT_APP_ID"
        .takeIf { it.isNotBlank() }
        ?.let { appId ->
            Log.setLogImpl(NoopLog.INSTANCE)
            WXAPIFactory.createWXAPI(activity, appId, true).also { it.registerApp(appId) }
        }

    val isWeChatInstalled: Boolean get() = api?.isWXAppInstalled == true

    /**
     * Throws IllegalStateException through error() when no API was created or WeChat is not
     * installed, so callers can use the result without null or install checks.
     */
    fun requireInstalledApi(): IWXAPI {
        val wechat = api ?: error("未配置微信 App ID")
        if (!wechat.isWXAppInstalled) {
            error("未安装微信")
        }
        return wechat
    }

    companion object {
        @JvmField
        val TRUSTED_DOMAINS = setOf("alpha-site.example", "beta-site.example")
        /**
         * For example "gh_abc123" matches, while "gh_" alone or a name containing "-" does not.
         */
        val USER_NAME_PATTERN = Regex("^gh_[A-Za-z0-9]+$")

        @JvmStatic
        fun buildMiniProgramRequest(transaction: String, payload: JSONObject): WXLaunchMiniProgram.Req {
            val request = WXLaunchMiniProgram.Req()
            request.transaction = transaction
            request.userName = getUserName(payload)
            request.path = getPath(payload)
            // A missing environment defaults to "release", which maps to type 0.
            request.miniprogramType = parseMiniProgramType(payload.optString("environment", "release"))
            val extraData = payload.optString("extraData")
            // optString yields "" when extraData is absent, so in that case the transaction id is
            // sent back as the extra data instead.
            request.extData = if (extraData.isNotBlank()) extraData else transaction
            return request
        }

        @Suppress("DEPRECATION")
        @JvmStatic
        fun compressImage(bytes: ByteArray, maxEdge: Int, maxBytes: Int, keepIfSmall: Boolean): ByteArray {
            // Decoding happens first, so bytes that are not a valid image throw even when they are
            // small enough to keep.
            val original = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: error("分享地址不是有效图片")
            if (keepIfSmall && bytes.size <= maxBytes) {
                original.recycle()
                return bytes
            }

            // A 2000x1000 image with maxEdge 500 scales by 0.25 to 500x250, with each side kept at
            // least 1; an image whose longest side already fits is reused as it is.
            val longestSide = maxOf(original.width, original.height)
            var current = if (longestSide <= maxEdge) {
                original
            } else {
                val scale = maxEdge.toFloat() / longestSide.toFloat()
                val width = (original.width * scale).toInt().coerceAtLeast(1)
                val height = (original.height * scale).toInt().coerceAtLeast(1)
                Bitmap.createScaledBitmap(original, width, height, true).also {
                    // createScaledBitmap can return the same bitmap when the size does not change,
                    // so the source is freed only when a new bitmap was made.
                    if (it !== original) original.recycle()
                }
            }

            try {
                while (true) {
                    // Tries JPEG qualities 90, 80, 70, 60, 50 and 40, and returns the first output
                    // within maxBytes. If quality 40 still fails, the bitmap shrinks to 80% per
                    // side and the run restarts at 90.
                    var quality = 90
                    while (true) {
                        val output = ByteArrayOutputStream()
                        if (!current.compress(Bitmap.CompressFormat.JPEG, quality, output)) error("缩略图压缩失败")
                        val compressed = output.toByteArray()
                        if (compressed.size <= maxBytes) return compressed
                        if (quality <= 40) break
                        quality -= 10
                    }

                    val width = (current.width * 0.8).toInt().coerceAtLeast(1)
                    val height = (current.height * 0.8).toInt().coerceAtLeast(1)
                    // Stops once scaling to 80% no longer reduces either side; a 1x1 bitmap, for
                    // example, stays 1x1, and without this check the loop would never end.
                    if (width >= current.width && height >= current.height) error("缩略图超过微信大小限制")
                    current = Bitmap.createScaledBitmap(current, width, height, true).also {
                        if (it !== current) current.recycle()
                    }
                }
            } finally {
                // Frees whichever bitmap is current on return or throw; by this point the original
                // has either been freed already or is itself current.
                current.recycle()
            }
        }

        @JvmStatic
        fun downloadImage(url: String): ByteArray {
            val host = Uri.parse(url).host.orEmpty().lowercase()
            // The leading dot requires a real subdomain: "img.alpha-site.example" passes, but
            // "xalpha-site.example" and a URL with no host fail.
            if (TRUSTED_DOMAINS.none { host == it || host.endsWith(".$it") }) {
                error("图片地址不属于可信业务域")
            }
            val connection = URL(url).openConnection() as HttpURLConnection
            try {
                connection.connectTimeout = 15000
                connection.readTimeout = 15000
                // Redirects are not followed, so a 3xx response fails the status check below
                // instead of leading to another host.
                connection.instanceFollowRedirects = false
                connection.connect()
                if (connection.responseCode !in 200..299) error("图片下载失败")
                val contentType = connection.contentType.orEmpty().lowercase()
                if (!contentType.startsWith("image/")) error("分享地址不是图片")
                // contentLength is -1 when the server sends no length, which passes this check;
                // the read loop below enforces the same 10485760-byte (10 MiB) cap on the bytes
                // actually received.
                val contentLength = connection.contentLength
                if (contentLength > 10485760) error("图片超过微信分享大小限制")
                return connection.inputStream.use { input ->
                    val output = ByteArrayOutputStream(contentLength.coerceAtLeast(0))
                    val buffer = ByteArray(8 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        if (output.size() + read > 10485760) error("图片超过微信分享大小限制")
                        output.write(buffer, 0, read)
                    }
                    output.toByteArray()
                }
            } finally {
                connection.disconnect()
            }
        }

        // 0 = release, 1 = test/develop, 2 = preview/trial
        @JvmStatic
        fun parseMiniProgramType(environment: String): Int {
            // Matching ignores case, and any value not listed here throws IllegalStateException.
            return when (environment.lowercase()) {
                "develop" -> 1
                "trial" -> 2
                "release" -> 0
                "test" -> 1
                "preview" -> 2
                else -> error("不支持的小程序环境")
            }
        }

        @JvmStatic
        fun getUserName(payload: JSONObject): String {
            // A blank or missing userName falls back to the built-in id, which must still match
            // USER_NAME_PATTERN, or check() throws IllegalStateException.
            return payload.optString("userName").ifBlank { "gh_YOURMINIPROGRAMID" }.also {
                check(USER_NAME_PATTERN.matches(it)) { "缺少或无效的参数 userName" }
            }
        }

        @JvmStatic
        fun getPath(payload: JSONObject): String {
            val value = getRequiredString("path", payload)
            val uri = Uri.parse(value)
            check(value.length <= 1024) { "path 过长" }
            check(
                uri.scheme.isNullOrBlank() &&
                    uri.host.isNullOrBlank() &&
                    uri.fragment.isNullOrBlank() &&
                    !value.startsWith("//"),
            ) { "path 必须是小程序内部路径" }
            return value
        }

        @JvmStatic
        fun getRequiredString(name: String, payload: JSONObject): String {
            // Missing, empty and whitespace-only values all throw the same error, naming the
            // parameter.
            return payload.optString(name).takeIf { it.isNotBlank() } ?: error("缺少参数 $name")
        }
    }
}
