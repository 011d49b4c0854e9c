/*
 * Turns a JSON share request into an IWWAPI media object, first downloading any referenced file,
 * image, video or mini-program thumbnail into the store's wecom directory. buildMediaObject picks
 * the branch from contentType, checks each URL with requireHttpsUrl and fetches media through
 * downloadMedia. downloadMedia checks the host against TRUSTED_DOMAINS, caps the size and records
 * each target in the store's pinned set, in downloadedFiles and in the calling thread's
 * currentBatch list when one is set. registerApp calls the SDK once per distinct schema, corp and
 * agent combination.
 */
package app.wecom.share

import android.net.Uri
import android.util.Log
import com.tencent.wework.api.IWWAPI
import com.tencent.wework.api.WWAPIFactory
import com.tencent.wework.api.model.WWMediaFile
import com.tencent.wework.api.model.WWMediaImage
import com.tencent.wework.api.model.WWMediaLink
import com.tencent.wework.api.model.WWMediaMessage
import com.tencent.wework.api.model.WWMediaMiniProgram
import com.tencent.wework.api.model.WWMediaText
import com.tencent.wework.api.model.WWMediaVideo
import com.yyt.cewei.yyt.MainActivity
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Collections
import java.util.UUID

class WeComShareHelper(
    @JvmField val activity: MainActivity?,
    @JvmField val files: SharedFileStore
) {
    @JvmField val api: IWWAPI = WWAPIFactory.createWWAPI(activity)
    val cacheDir = files.wecomDir
    /**
     * A synchronized set because downloads may run on several threads; it gathers every target
     * path downloadMedia hands out.
     */
    @JvmField val downloadedFiles = Collections.synchronizedSet(mutableSetOf<File>())
    /**
     * downloadMedia appends only when the current thread has put a list here, so a caller can
     * collect exactly the files from one build.
     */
    @JvmField val currentBatch = ThreadLocal<MutableList<File>>()
    /**
     * Holds the whole "schema|corpId|agentId" string of the last successful registration, not only
     * the schema.
     */
    var registeredSchema: String? = null

    fun buildMediaObject(value: JSONObject): WWMediaMessage.WWMediaObject {
        return when (requireString("contentType", value)) {
            "webpage" -> WWMediaLink().apply {
                val url = requireString("webpageUrl", value)
                requireHttpsUrl(url)
                webpageUrl = url
                // The thumbnail is optional: blank becomes null, otherwise it must be HTTPS; link
                // thumbnails are not downloaded.
                thumbUrl = value.optString("thumbnailUrl").ifBlank { null }?.also { requireHttpsUrl(it) }
                title = value.optString("title")
                description = value.optString("description")
            }
            "file" -> WWMediaFile().apply {
                val url = requireString("fileUrl", value)
                requireHttpsUrl(url)
                // With a blank fileName the extension comes from the URL, and fileName below falls
                // back to the cache file's UUID-based name.
                filePath = downloadMedia(url, value.optString("fileName")).path
                fileName = value.optString("fileName").ifBlank { File(filePath).name }
            }
            "image" -> WWMediaImage().apply {
                val url = requireString("imageUrl", value)
                requireHttpsUrl(url)
                filePath = downloadMedia(url, value.optString("fileName")).path
                fileName = value.optString("fileName").ifBlank { File(filePath).name }
            }
            "video" -> WWMediaVideo().apply {
                val url = requireString("videoUrl", value)
                requireHttpsUrl(url)
                filePath = downloadMedia(url, value.optString("fileName")).path
                fileName = value.optString("fileName").ifBlank { File(filePath).name }
            }
            "miniProgram" -> WWMediaMiniProgram().apply {
                val mini = value.optJSONObject("miniProgram") ?: throw IllegalStateException("缺少参数 miniProgram")
                val username = requireString("userName", mini)
                // The suffix is stripped before matching and added back, so "x" and "x@app" both
                // end up as "x@app".
                val rawUsername = username.removeSuffix("@app")
                if (!WechatIdPatterns.officialIdPattern.matches(rawUsername)) {
                    throw IllegalStateException("userName 必须是微信小程序原始 ID")
                }
                this.username = "$rawUsername@app"
                path = requireString("path", mini).also {
                    // Rejects paths over 1024 characters, protocol-relative paths and any ':' or
                    // '#', leaving an in-app path with an optional query.
                    if (it.length > 1024 || it.startsWith("//") || it.contains(':') || it.contains('#')) {
                        throw IllegalStateException("path 必须是小程序内部路径")
                    }
                }
                val link = requireString("webpageUrl", mini)
                requireHttpsUrl(link)
                webpageUrl = link
                // Defaults to release and matches case-insensitively; test and develop both give
                // 1, preview and trial both give 2.
                miniProgramType = when (mini.optString("environment", "release").lowercase()) {
                    "release" -> 0
                    "test" -> 1
                    "develop" -> 1
                    "preview" -> 2
                    "trial" -> 2
                    else -> throw IllegalStateException("不支持的小程序环境")
                }
                title = value.optString("title")
                description = value.optString("description")
                name = title
                iconUrl = value.optString("thumbnailUrl").ifBlank { null }?.also { requireHttpsUrl(it) }
                // The thumbnail goes through the host check in downloadMedia, and its bytes become
                // hdImageData; the 131072-byte cap is checked only after the whole file is on
                // disk.
                value.optString("thumbnailUrl").ifBlank { null }?.let {
                    requireHttpsUrl(it)
                    hdImageData = downloadMedia(it, "mini-program.jpg").readBytes().also { bytes ->
                        if (bytes.size > 128 * 1024) throw IllegalStateException("小程序预览图超过企业微信限制")
                    }
                }
                // Logs only the type, the path length and whether a query is present, never the
                // path itself.
                Log.i("WecomManager", "企业微信小程序参数已准备，环境类型=$miniProgramType，路径长度=${path.length}，包含查询参数=${path.contains('?')}")
            }
            "text" -> WWMediaText(requireString("text", value))
            else -> throw IllegalStateException("不支持的企业微信分享类型")
        }
    }

    fun downloadMedia(url: String, fileName: String): File {
        val uri = Uri.parse(url)
        val host = uri.host.orEmpty().lowercase()
        // Only media hosted on the trusted business domains (or their subdomains) is downloaded
        if (!TRUSTED_DOMAINS.any { host == it || host.endsWith(".$it") }) {
            throw IllegalStateException("媒体地址不属于可信业务域")
        }
        // Extension from the given file name, else from the URL's last segment, else "bin"
        val extension = fileName.substringAfterLast('.', uri.lastPathSegment.orEmpty().substringAfterLast('.', "bin"))
            .lowercase()
            .filter(Char::isLetterOrDigit)
            .take(12)
            .ifBlank { "bin" }
        // Example: fileName "report" with a URL ending "a.tar.gz" gives "gz"; fileName "x." leaves
        // an empty extension, which becomes "bin".
        val target = File(cacheDir, "${UUID.randomUUID()}.$extension")
        // The target is registered before any bytes arrive; pinnedFiles is guarded by locking on
        // the shared store.
        synchronized(files) { files.pinnedFiles.add(target) }
        downloadedFiles.add(target)
        currentBatch.get()?.add(target)
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 15_000
            connection.readTimeout = 15_000
            // A 3xx response is not followed, so it fails the status check below and the download
            // stays on the checked host.
            connection.instanceFollowRedirects = false
            connection.connect()
            if (connection.responseCode !in 200..299) throw IllegalStateException("媒体下载失败")
            // contentLength is -1 when the size is unknown, which passes here; the running total
            // below still enforces the 52428800-byte limit.
            if (connection.contentLength > WEWORK_MEDIA_LIMIT_BYTES) {
                throw IllegalStateException("媒体文件超过企业微信分享限制")
            }
            connection.inputStream.use { input ->
                target.outputStream().use { output ->
                    val buffer = ByteArray(8 * 1024)
                    var total = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        total += read
                        // Throws before writing the chunk that crosses the limit; the catch below
                        // then deletes the partial file.
                        if (total > WEWORK_MEDIA_LIMIT_BYTES) throw IllegalStateException("媒体文件超过企业微信分享限制")
                        output.write(buffer, 0, read)
                    }
                }
            }
            return target
        } catch (error: Throwable) {
            // Any failure, including the size checks, removes the partly written file and rethrows
            // the original error.
            target.delete()
            throw error
        } finally {
            // Runs on both success and failure, so the connection is always released.
            connection.disconnect()
        }
    }

    /**
     * Both conditions must hold: the client app is installed and it supports the API.
     */
    fun isApiAvailable() = api.isWWAppInstalled && api.isWWAppSupportAPI

    fun registerApp(schema: String, corpId: String, agentId: String) {
        val configuration = "$schema|$corpId|$agentId"
        // Skips the call only for an identical triple; a failed registration leaves the field
        // unchanged, so the next call tries again.
        if (registeredSchema == configuration) return
        if (!api.registerApp(schema)) throw IllegalStateException("企业微信 Schema 未在平台登记或注册失败")
        registeredSchema = configuration
    }

    companion object {
        private const val WEWORK_MEDIA_LIMIT_BYTES = 50L * 1024L * 1024L

        @JvmField
        val TRUSTED_DOMAINS = setOf("cwyyt.cn", "yunyutian.cn")

        @JvmStatic
        fun requireString(key: String, value: JSONObject): String =
            value.optString(key).takeIf { it.isNotBlank() } ?: throw IllegalStateException("缺少参数 $key")

        @JvmStatic
        fun requireHttpsUrl(url: String) {
            val uri = Uri.parse(url)
            // The scheme comparison is case-sensitive, and a string without a host, such as a
            // relative path, is rejected.
            if (uri.scheme != "https" || uri.host.isNullOrBlank()) throw IllegalStateException("必须提供完整 HTTPS 地址")
        }
    }

}
