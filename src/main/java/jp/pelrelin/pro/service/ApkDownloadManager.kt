/*
 * Downloads an update APK through the system DownloadManager, then opens the package installer
 * once the download completes. downloadAndInstall first checks the install-unknown-apps permission
 * and deletes earlier update files, then enqueues the download and registers a completion
 * receiver. That receiver calls installApk, which checks that the file's package name and signing
 * certificates match the installed app before it starts the installer. The id and file name of the
 * current download are kept in mutable fields on this singleton, so a new call replaces the
 * download being watched.
 */
package jp.pelrelin.pro.service

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.core.content.FileProvider
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton

/**
 * APKダウンロードマネージャ
 * 
 * DownloadManagerを使用してAPKファイルをダウンロードし、
 * 完了後にインストーラーを起動する
 */
@Singleton
class ApkDownloadManager @Inject constructor(
    @ApplicationContext private val context: Context
) {
    companion object {
        private const val TAG = "ApkDownloadManager"
        private const val APK_FILE_PREFIX = "CallRecorderPro_v"
        private const val APK_FILE_EXTENSION = ".apk"
    }

    /**
     * Non-null only while a completion receiver is registered with the application context.
     */
    private var downloadReceiver: BroadcastReceiver? = null
    /**
     * The id returned by enqueue. It stays -1 until a download is enqueued, and the receiver
     * ignores completions for any other id.
     */
    private var currentDownloadId: Long = -1
    /**
     * Set before enqueue and read back by installApk to rebuild the file path, so the two must
     * name the same file.
     */
    private var currentApkFileName: String = ""

    /**
     * APKをダウンロードしてインストールを開始
     * 
     * @param apkUrl APKダウンロードURL
     * @param versionName バージョン名（ファイル名に使用）
     */
    fun downloadAndInstall(apkUrl: String, versionName: String) {
        val packageManager = context.packageManager

        // 権限チェック
        if (!packageManager.canRequestPackageInstalls()) {
            // Without this grant the installer can't proceed. The method opens the per-app
            // settings page and returns without downloading, so the caller must call it again
            // after the user allows it.
            Log.w(TAG, "不明なアプリのインストールが許可されていません")
            Toast.makeText(
                context,
                "「不明なアプリのインストール」を許可してください",
                Toast.LENGTH_LONG
            ).show()

            // リクエストを出す
            try {
                val intent = Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${context.packageName}")
                ).apply {
                    // Needed because startActivity is called on the application context, not on an
                    // Activity.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(intent)
            } catch (e: Exception) {
                Log.e(TAG, "不明なアプリの設定画面を開けませんでした", e)
            }
            return
        }

        // APKファイル名を設定
        currentApkFileName = "$APK_FILE_PREFIX$versionName$APK_FILE_EXTENSION"

        // 保存先ディレクトリの準備
        val downloadsDir = context.getExternalFilesDir("downloads")
        // getExternalFilesDir can return null, for example when shared storage is unavailable. In
        // that case nothing is created here, and the cleanup below does nothing.
        if (downloadsDir != null && !downloadsDir.exists()) {
            downloadsDir.mkdirs()
        }

        // 古いAPKファイルをクリーンアップ
        cleanupOldApkFiles(downloadsDir)

        val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

        val request = DownloadManager.Request(Uri.parse(apkUrl)).apply {
            setTitle("通話録音パーフェクト v$versionName")
            setDescription("アップデートをダウンロード中...")
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            // This uses the same "downloads" subdirectory and file name that installApk later
            // looks up.
            setDestinationInExternalFilesDir(context, "downloads", currentApkFileName)
            // The download may run on either Wi-Fi or mobile data.
            setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE)
        }

        try {
            // If enqueue throws, the receiver is never registered, so no install can follow a
            // download that failed to start.
            currentDownloadId = downloadManager.enqueue(request)
            Log.i(TAG, "ダウンロードを開始しました: id=$currentDownloadId, url=$apkUrl")

            Toast.makeText(context, "アップデートをダウンロード中...", Toast.LENGTH_SHORT).show()

            // ダウンロード完了を監視
            registerDownloadReceiver()

        } catch (e: Exception) {
            Log.e(TAG, "ダウンロードの開始に失敗しました", e)
            Toast.makeText(context, "ダウンロードに失敗しました: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    /** ダウンロード完了のBroadcastReceiverを登録 */
    private fun registerDownloadReceiver() {
        // 既存のレシーバーがあれば解除
        unregisterDownloadReceiver()

        downloadReceiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                // The receiver is only registered after enqueue has set currentDownloadId to a
                // real id, so a broadcast without the extra (-1) never matches.
                val downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)

                if (downloadId == currentDownloadId) {
                    Log.i(TAG, "ダウンロード完了: id=$downloadId")
                    // The receiver unregisters itself after handling its own download, so each
                    // download triggers at most one install attempt.
                    installApk()
                    unregisterDownloadReceiver()
                }
            }
        }

        // Registered on the application context, so the receiver outlives any screen until the
        // download completes or a new download replaces it.
        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13+ takes an explicit export flag for runtime receivers. The completion
            // broadcast comes from the download provider, another app, so this one is exported.
            context.registerReceiver(downloadReceiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            context.registerReceiver(downloadReceiver, filter)
        }
    }

    /** ダウンロードレシーバーを解除 */
    private fun unregisterDownloadReceiver() {
        // unregisterReceiver throws if the receiver is no longer registered. That error is
        // swallowed, so calling this twice, or before any registration, does nothing.
        downloadReceiver?.let {
            try {
                context.unregisterReceiver(it)
            } catch (_: Exception) {}
            downloadReceiver = null
        }
    }

    /** ダウンロード完了したAPKをインストール */
    private fun installApk() {
        try {
            val downloadsDir = context.getExternalFilesDir("downloads")
            val apkFile = File(downloadsDir, currentApkFileName)

            if (!apkFile.exists()) {
                // The file can be missing if the user removed it or the download did not produce
                // it. The method then stops with a message.
                Log.e(TAG, "APKファイルが見つかりません: ${apkFile.absolutePath}")
                Toast.makeText(context, "ダウンロードしたファイルが見つかりません", Toast.LENGTH_LONG).show()
                return
            }

            // パッケージ名と署名がこのアプリと一致するか確認
            if (!isSignedLikeThisApp(apkFile)) {
                // A file whose package name or signature does not match is deleted, so it is not
                // kept on disk.
                Log.e(TAG, "APKのパッケージ名または署名が一致しません: ${apkFile.absolutePath}")
                apkFile.delete()
                Toast.makeText(context, "インストールに失敗しました: 署名が一致しません", Toast.LENGTH_LONG).show()
                return
            }

            // FileProviderでURIを生成
            val apkUri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.provider",
                apkFile
            )

            // The FileProvider content URI is readable by the installer only through
            // FLAG_GRANT_READ_URI_PERMISSION. If the provider authority is not configured,
            // getUriForFile throws, and the catch below reports the failure.
            val installIntent = Intent(Intent.ACTION_INSTALL_PACKAGE).apply {
                setDataAndType(apkUri, "application/vnd.android.package-archive")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true)
                putExtra(Intent.EXTRA_RETURN_RESULT, true)
            }

            context.startActivity(installIntent)
            Log.i(TAG, "インストーラーを起動しました")

        } catch (e: Exception) {
            Log.e(TAG, "APKのインストールに失敗しました", e)
            Toast.makeText(context, "インストールに失敗しました: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    /** APKのパッケージ名と署名がインストール済みのこのアプリと一致するか */
    private fun isSignedLikeThisApp(apkFile: File): Boolean {
        val pm = context.packageManager
        // API 28+ uses signingInfo, which supports key rotation. Older versions compare the
        // signature arrays directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val archive = pm.getPackageArchiveInfo(
                apkFile.absolutePath, PackageManager.GET_SIGNING_CERTIFICATES
            ) ?: return false
            // A package name mismatch rejects the file before any certificates are read.
            if (archive.packageName != context.packageName) return false
            val archiveInfo = archive.signingInfo ?: return false
            val installedInfo = pm.getPackageInfo(
                context.packageName, PackageManager.GET_SIGNING_CERTIFICATES
            ).signingInfo ?: return false
            val installedSigners: Set<Signature> = installedInfo.apkContentsSigners?.toSet() ?: return false
            // If the installed app reports no signers, the check fails rather than matching on an
            // empty set.
            if (installedSigners.isEmpty()) return false
            if (archiveInfo.hasMultipleSigners()) {
                // When the archive has several signers, both sets must be exactly equal. Any extra
                // or missing signer makes the check fail.
                return archiveInfo.apkContentsSigners?.toSet() == installedSigners
            }
            val archiveHistory: Set<Signature> = archiveInfo.signingCertificateHistory?.toSet() ?: return false
            // With a single signer, the check passes if any installed signer appears anywhere in
            // the archive's lineage. For example, if the app is installed with key B and the
            // update is signed with C, rotated from A to B to C, the history {A, B, C} contains B,
            // so the check passes.
            return installedSigners.any { it in archiveHistory }
        } else {
            @Suppress("DEPRECATION")
            val archive = pm.getPackageArchiveInfo(
                apkFile.absolutePath, PackageManager.GET_SIGNATURES
            ) ?: return false
            // Before API 28 there is no lineage to compare. The check requires the same package
            // and an exact match of the two signer sets.
            if (archive.packageName != context.packageName) return false
            @Suppress("DEPRECATION")
            val archiveSigners = archive.signatures?.toSet() ?: return false
            @Suppress("DEPRECATION")
            val installedSigners = pm.getPackageInfo(
                context.packageName, PackageManager.GET_SIGNATURES
            ).signatures?.toSet() ?: return false
            return installedSigners.isNotEmpty() && archiveSigners == installedSigners
        }
    }

    /** 古いAPKファイルをクリーンアップ */
    private fun cleanupOldApkFiles(downloadsDir: File?) {
        // A null or missing directory means there is nothing to clean.
        if (downloadsDir == null || !downloadsDir.exists()) return

        try {
            // listFiles returns null on an I/O error, and the safe call skips the loop in that
            // case. The files deleted are those that start with the version prefix, including one
            // with the name about to be downloaded, plus one other fixed-name APK.
            downloadsDir.listFiles()?.forEach { file ->
                if (file.isFile && file.name.endsWith(APK_FILE_EXTENSION) &&
                    (file.name.startsWith(APK_FILE_PREFIX) || file.name == "CallRecorderPro_update.apk")
                ) {
                    // A failed delete is only logged, so the download still goes ahead.
                    val deleted = file.delete()
                    Log.d(TAG, "古いAPKファイルを削除: ${file.name}, 成功=$deleted")
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "古いAPKファイルの削除に失敗しました", e)
        }
    }
}
