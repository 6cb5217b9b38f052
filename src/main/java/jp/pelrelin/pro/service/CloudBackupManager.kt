/*
 * Tracks which recordings have been backed up by keeping their IDs in the private "backup_prefs"
 * preferences, together with the time of the latest mark. markAsBackedUp adds an ID and stamps
 * that time. getPendingBackups and getBackupStatus each take the repository's current recording
 * list once and compare it, on the IO dispatcher, with the stored ID set. A document-tree picker
 * intent is also built here for choosing where backups go.
 */
package jp.pelrelin.pro.service

import android.content.Context
import android.content.Intent
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import jp.pelrelin.pro.domain.repository.RecordingRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first

/**
 * クラウドバックアップマネージャー
 * 録音ファイルのバックアップ状態を管理
 */
@Singleton
class CloudBackupManager @Inject constructor(
    @ApplicationContext private val context: Context,
    private val recordingRepository: RecordingRepository
) {
    companion object {
        private const val TAG = "CloudBackupManager"
        const val REQUEST_CODE_BACKUP_DIR = 2001
    }

    /**
     * バックアップ対象のファイルを取得
     */
    suspend fun getPendingBackups(): List<File> = withContext(Dispatchers.IO) {
        // first() takes only the current snapshot of the recordings flow instead of collecting
        // later updates.
        val recordings = recordingRepository.getAllRecordings().first()
        val backedUpIds = readBackedUpIds()
        // Recordings already marked as backed up, and those whose file is gone from disk, are
        // dropped, so this list can be shorter than the recording list.
        recordings.filterNot { backedUpIds.contains(it.id.toString()) }.mapNotNull { recording ->
            File(recording.filePath).takeIf { it.exists() }
        }
    }

    /**
     * バックアップ先ディレクトリ選択用のIntentを作成
     * OPEN_DOCUMENT_TREEを使用してストレージを選択
     */
    fun createBackupDirectoryPickerIntent(): Intent {
        // The flags ask for read, write and persistable access to the tree the user picks.
        return Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).apply {
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
        }
    }

    /**
     * バックアップ状態を取得
     */
    suspend fun getBackupStatus(): BackupStatus = withContext(Dispatchers.IO) {
        val recordings = recordingRepository.getAllRecordings().first()
        val totalFiles = recordings.size
        
        // バックアップ済みのファイル数を取得（SharedPreferencesから）
        val prefs = context.getSharedPreferences("backup_prefs", Context.MODE_PRIVATE)
        val backedUpIds = readBackedUpIds()
        // Counting over the current recordings skips stored IDs whose recording no longer exists;
        // e.g. 10 recordings with 3 of their IDs stored plus 2 stale IDs gives backedUpFiles 3 and
        // pendingFiles 7.
        val backedUpFiles = recordings.count { backedUpIds.contains(it.id.toString()) }
        
        // A stored 0, or no stored value, becomes null, meaning no recording has been marked yet.
        val lastBackupTime = prefs.getLong("last_backup_time", 0L).takeIf { it > 0 }
        
        // pendingFiles also counts recordings whose file is missing, so it can be larger than the
        // list from getPendingBackups().
        BackupStatus(
            totalFiles = totalFiles,
            backedUpFiles = backedUpFiles,
            pendingFiles = totalFiles - backedUpFiles,
            lastBackupTime = lastBackupTime
        )
    }

    /** IDs of the recordings marked as backed up, as strings. */
    private fun readBackedUpIds(): Set<String> =
        context.getSharedPreferences("backup_prefs", Context.MODE_PRIVATE)
            .getStringSet("backed_up_ids", emptySet()) ?: emptySet()

    /**
     * バックアップ済みとしてマーク
     */
    fun markAsBackedUp(recordingId: Long) {
        val prefs = context.getSharedPreferences("backup_prefs", Context.MODE_PRIVATE)
        // The set from getStringSet is copied before adding, so the returned instance is never
        // changed in place; the whole copy is then written back.
        val backedUpIds = prefs.getStringSet("backed_up_ids", mutableSetOf())?.toMutableSet() 
            ?: mutableSetOf()
        // Marking the same ID twice leaves the set unchanged but still moves last_backup_time
        // forward.
        backedUpIds.add(recordingId.toString())
        prefs.edit()
            .putStringSet("backed_up_ids", backedUpIds)
            .putLong("last_backup_time", System.currentTimeMillis())
            .apply()
    }

    data class BackupStatus(
        val totalFiles: Int,
        val backedUpFiles: Int,
        val pendingFiles: Int,
        val lastBackupTime: Long? = null
    )
}
