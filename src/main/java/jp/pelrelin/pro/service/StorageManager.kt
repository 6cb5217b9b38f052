/*
 * Reports storage usage for the volume holding recordings and prunes recordings by age or by a
 * total size cap. Each operation takes one snapshot of all recordings from the repository flow and
 * works on it on Dispatchers.IO. Pruning skips starred recordings, deletes the file if present,
 * then removes the repository entry. It counts only recordings whose steps all finished without
 * throwing.
 */
package jp.pelrelin.pro.service

import android.content.Context
import android.os.StatFs
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import jp.pelrelin.pro.domain.repository.RecordingRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first

@Singleton
class StorageManager @Inject constructor(
    @ApplicationContext private val context: Context,
    private val recordingRepository: RecordingRepository
) {
    companion object {
        private const val TAG = "StorageManager"
        /**
         * In megabytes; isLowSpace converts it to 524,288,000 bytes.
         */
        private const val MIN_FREE_SPACE_MB = 500L
    }

    data class StorageInfo(
        val totalBytes: Long,
        val freeBytes: Long,
        val recordingsBytes: Long,
        val recordingsCount: Int
    ) {
        /**
         * Uses volume totals, not recordings: 64 GB total with 16 GB free gives 75.0; a zero total
         * yields 0 instead of dividing by zero.
         */
        val usedPercentage: Float
            get() = if (totalBytes > 0) ((totalBytes - freeBytes) * 100f / totalBytes) else 0f
        val isLowSpace: Boolean
            get() = freeBytes < MIN_FREE_SPACE_MB * 1024 * 1024
    }

    suspend fun getStorageInfo(): StorageInfo = withContext(Dispatchers.IO) {
        val recordingsDir = getRecordingsDir()
        // StatFs measures the whole volume, so the totals include other data on it.
        val stat = StatFs(recordingsDir.absolutePath)
        val totalBytes = stat.totalBytes
        val freeBytes = stat.availableBytes

        // first() reads the current list once; the sizes are the stored fileSizeBytes values, not
        // measured from disk.
        val recordings = recordingRepository.getAllRecordings().first()
        val recordingsBytes = recordings.sumOf { it.fileSizeBytes }

        StorageInfo(
            totalBytes = totalBytes,
            freeBytes = freeBytes,
            recordingsBytes = recordingsBytes,
            recordingsCount = recordings.size
        )
    }

    suspend fun deleteOldRecordings(maxAgeDays: Int): Int = withContext(Dispatchers.IO) {
        // toLong keeps the product from overflowing Int: 30 days is 2,592,000,000 ms.
        val cutoffMs = System.currentTimeMillis() - (maxAgeDays.toLong() * 24 * 60 * 60 * 1000)
        val recordings = recordingRepository.getAllRecordings().first()
        var deletedCount = 0

        // A recording stamped exactly at the cutoff is kept.
        recordings
            .filter { !it.isStarred && it.timestamp < cutoffMs }
            .forEach { recording ->
                try {
                    val file = File(recording.filePath)
                    if (file.exists()) file.delete()
                    recordingRepository.deleteRecording(recording.id)
                    deletedCount++
                } catch (e: Exception) {
                    Log.e(TAG, "削除失敗: ${recording.id}", e)
                }
            }

        Log.i(TAG, "${deletedCount}件の古い録音を削除しました")
        deletedCount
    }

    suspend fun enforceStorageLimit(maxSizeMb: Long): Int = withContext(Dispatchers.IO) {
        val maxSizeBytes = maxSizeMb * 1024 * 1024
        // Sorting oldest first makes the loop remove the oldest recordings first.
        val recordings = recordingRepository.getAllRecordings().first()
            .filter { !it.isStarred }
            .sortedBy { it.timestamp }

        // With a 100 MB cap and 40+50+30 MB oldest first, only the 40 MB recording goes, leaving
        // 80 MB.
        var currentSize = recordings.sumOf { it.fileSizeBytes }
        var deletedCount = 0

        for (recording in recordings) {
            // If the total is already within the cap, nothing is deleted and 0 is returned.
            if (currentSize <= maxSizeBytes) break
            try {
                val file = File(recording.filePath)
                currentSize -= recording.fileSizeBytes
                if (file.exists()) file.delete()
                recordingRepository.deleteRecording(recording.id)
                deletedCount++
            } catch (e: Exception) {
                Log.e(TAG, "削除失敗: ${recording.id}", e)
            }
        }

        Log.i(TAG, "容量制限のため${deletedCount}件削除しました")
        deletedCount
    }

    fun getRecordingsDir(): File {
        // getExternalFilesDir returns null when external storage is unavailable, so internal
        // storage is used instead.
        val baseDir = context.getExternalFilesDir(null) ?: context.filesDir
        val dir = File(baseDir, "recordings")
        if (!dir.exists()) dir.mkdirs()
        return dir
    }
}
