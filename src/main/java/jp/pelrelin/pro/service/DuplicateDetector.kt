/*
 * Finds pairs of recordings that share a non-null phone number and lie less than five minutes
 * apart, comparing every pair from the repository's current list once. Each pair gets a similarity
 * that falls linearly from 1 at equal timestamps toward 0 at the window edge, and pairs are
 * returned highest first.
 */
package jp.pelrelin.pro.service

import javax.inject.Inject
import javax.inject.Singleton
import jp.pelrelin.pro.domain.model.Recording
import jp.pelrelin.pro.domain.repository.RecordingRepository
import kotlinx.coroutines.flow.first

/**
 * 重複検出サービス
 * 同じ番号・近い日時の候補を検出
 */
@Singleton
class DuplicateDetector @Inject constructor(
    private val recordingRepository: RecordingRepository
) {
    /**
     * 重複候補を検出
     */
    suspend fun detectDuplicates(): List<DuplicatePair> {
        val recordings = recordingRepository.getAllRecordings().first()
        val duplicates = mutableListOf<DuplicatePair>()
        
        // 時間窓（前後5分）
        val timeWindowMs = 5 * 60 * 1000L
        
        // Starting j after i checks each unordered pair once, in list order; a recording can still
        // appear in several pairs, and the work grows quadratically with the list.
        for (i in recordings.indices) {
            for (j in i + 1 until recordings.size) {
                val recording1 = recordings[i]
                val recording2 = recordings[j]
                
                // 同じ電話番号で時間が近い場合
                if (recording1.phoneNumber != null && 
                    recording1.phoneNumber == recording2.phoneNumber &&
                    Math.abs(recording1.timestamp - recording2.timestamp) < timeWindowMs) {
                    
                    // e.g. timestamps 60,000 ms apart give 1 - 60000/300000 = 0.8; because the gap
                    // is strictly under the window, the value stays above 0.
                    val similarity = 1.0f - (Math.abs(recording1.timestamp - recording2.timestamp).toFloat() / timeWindowMs)
                    duplicates.add(
                        DuplicatePair(
                            recording1 = recording1,
                            recording2 = recording2,
                            similarity = similarity
                        )
                    )
                }
            }
        }
        
        return duplicates.sortedByDescending { it.similarity }
    }

    data class DuplicatePair(
        val recording1: Recording,
        val recording2: Recording,
        val similarity: Float // 0.0-1.0
    )
}
