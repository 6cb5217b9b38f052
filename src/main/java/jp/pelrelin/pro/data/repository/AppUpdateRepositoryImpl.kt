/*
 * Fetches a JSON feed over HTTP on the IO dispatcher and compares its latestVersionCode with the
 * installed version code. It returns AppUpdateInfo only when the feed's version is higher.
 */
package jp.pelrelin.pro.data.repository

import android.content.Context
import android.content.pm.PackageManager
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import javax.inject.Inject
import javax.inject.Singleton
import jp.pelrelin.pro.domain.model.AppUpdateInfo
import jp.pelrelin.pro.domain.repository.AppUpdateRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Reads the update feed named by the manifest meta-data UPDATE_FEED_URL. Network and parse
 * failures are thrown to the caller; no feed URL means no update.
 */
@Singleton
class AppUpdateRepositoryImpl @Inject constructor(
    @ApplicationContext private val context: Context
) : AppUpdateRepository {

    companion object {
        const val META_UPDATE_FEED_URL = "jp.pelrelin.pro.UPDATE_FEED_URL"
        /**
         * Applied to connecting and to each read separately, so a stalled server makes that step
         * give up after 15 seconds.
         */
        private const val TIMEOUT_MS = 15_000
    }

    override suspend fun checkForUpdate(): AppUpdateInfo? = withContext(Dispatchers.IO) {
        val pm = context.packageManager
        // metaData is null when the application declares no meta-data at all, and the ?. call
        // turns that into a null URL.
        val feedUrl = pm.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            .metaData?.getString(META_UPDATE_FEED_URL)
        if (feedUrl.isNullOrBlank()) return@withContext null

        val connection = URL(feedUrl).openConnection() as HttpURLConnection
        val body = try {
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            // Reading responseCode is what performs the connection and sends the request.
            val code = connection.responseCode
            // Any status other than 200 fails; for example 404 throws IOException with the message
            // HTTP 404.
            if (code != HttpURLConnection.HTTP_OK) throw IOException("HTTP $code")
            connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            // Runs whether reading the body succeeded or threw.
            connection.disconnect()
        }

        val json = JSONObject(body)
        // getLong and getString throw JSONException when their key is missing; releaseNotes alone
        // is optional and falls back to an empty string.
        val latestVersionCode = json.getLong("latestVersionCode")
        val installedVersionCode = pm.getPackageInfo(context.packageName, 0).longVersionCode
        // Example: a feed value of 12 against an installed 12 gives null, while 13 gives an
        // AppUpdateInfo.
        if (latestVersionCode <= installedVersionCode) return@withContext null
        AppUpdateInfo(
            latestVersionCode = latestVersionCode.toInt(),
            latestVersionName = json.getString("latestVersionName"),
            apkUrl = json.getString("apkUrl"),
            releaseNotes = json.optString("releaseNotes", "")
        )
    }
}
