/*
 * Backs the tag-management screen. It exposes the repository's tag stream as a StateFlow that
 * starts as an empty list and keeps collecting for five seconds after the last collector leaves,
 * so a quick resubscribe reuses the running stream. Create and delete run on viewModelScope and
 * never touch tags directly, so the screen sees their effect only through that stream.
 */
package jp.pelrelin.pro.ui.tags

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import jp.pelrelin.pro.domain.model.Tag
import jp.pelrelin.pro.domain.repository.TagRepository
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * タグ管理画面用 ViewModel
 *
 * 責務:
 * - タグ一覧の監視
 * - タグの作成・削除
 */
@HiltViewModel
class TagManagementViewModel @Inject constructor(
    private val tagRepository: TagRepository
) : ViewModel() {

    /** タグ一覧（Flow → StateFlow） */
    val tags: StateFlow<List<Tag>> = tagRepository.getAllTags()
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = emptyList()
        )

    /**
     * タグ作成
     * @param name タグ名
     * @param color 色
     */
    fun createTag(name: String, color: Long) {
        // Blank or empty names return here without launching a coroutine or logging anything.
        if (name.isBlank()) return
        viewModelScope.launch {
            try {
                tagRepository.insertTag(name.trim(), color)
                Log.i(TAG, "タグ作成完了: name=$name, color=$color")
            } catch (e: Exception) {
                // Failures are only logged, so the caller gets no result or error state from
                // either write.
                Log.e(TAG, "タグ作成エラー", e)
            }
        }
    }

    /**
     * タグ削除
     */
    fun deleteTag(id: Long) {
        viewModelScope.launch {
            try {
                tagRepository.deleteTag(id)
                Log.i(TAG, "タグ削除完了: id=$id")
            } catch (e: Exception) {
                Log.e(TAG, "タグ削除エラー", e)
            }
        }
    }

    companion object {
        private const val TAG = "TagManagementVM"
    }
}
