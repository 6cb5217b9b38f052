/*
 * Holds the newest release's version code and name, APK URL and release notes.
 */
package jp.pelrelin.pro.domain.model

data class AppUpdateInfo(
    val latestVersionCode: Int,
    val latestVersionName: String,
    val apkUrl: String,
    val releaseNotes: String
)
