/*
 * Builds the on-screen recording list from four UI inputs: search text, selected tag ids, sort
 * order and a starred-only switch. The search text (debounced 300 ms) and the tag set pick which
 * repository flow to follow, and flatMapLatest drops the previous flow whenever they change. The
 * result is then filtered by tags, filtered by star and sorted, and each stage re-runs when its
 * own input changes. Both exposed lists start empty and keep their upstream alive for 5 s after
 * the last subscriber leaves. The operation methods only write the state flows, except star
 * toggling, which writes through the repository.
 */
package jp.pelrelin.pro.ui.recordings

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import jp.pelrelin.pro.domain.model.Recording
import jp.pelrelin.pro.domain.model.Tag
import jp.pelrelin.pro.domain.repository.RecordingRepository
import jp.pelrelin.pro.domain.repository.TagRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import javax.inject.Inject

/**
 * 録音一覧 ViewModel。
 * 検索・タグフィルタ・ソート・スターフィルタを適用した録音リストを提供する。
 */
@HiltViewModel
class RecordingListViewModel @Inject constructor(
    private val recordingRepository: RecordingRepository,
    private val tagRepository: TagRepository
) : ViewModel() {

    companion object {
        private const val TAG = "RecordingListVM"
    }

    /** 検索クエリ */
    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()

    /** 選択されたタグID集合 */
    private val _selectedTags = MutableStateFlow<Set<Long>>(emptySet())
    val selectedTags: StateFlow<Set<Long>> = _selectedTags.asStateFlow()

    /** ソート順 */
    private val _sortOrder = MutableStateFlow(SortOrder.DATE_DESC)
    val sortOrder: StateFlow<SortOrder> = _sortOrder.asStateFlow()

    /** スターフィルタ（true = スターのみ表示） */
    private val _isStarFilterEnabled = MutableStateFlow(false)
    val isStarFilterEnabled: StateFlow<Boolean> = _isStarFilterEnabled.asStateFlow()

    /** 全タグ一覧 */
    val allTags: StateFlow<List<Tag>> = tagRepository.getAllTags()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /** 検索・フィルタ・ソート適用済みの録音リスト */
    val recordings: StateFlow<List<Recording>> = combine(
        _searchQuery.debounce(300),  // 入力中の連続ヒットを防ぐデバウンス
        _selectedTags,
    ) { query, tags -> Pair(query, tags) }
    .flatMapLatest { (query, tags) ->
        when {
            // Blank means empty or whitespace only, so a query of "  " with no tags takes this
            // branch and lists every recording.
            query.isBlank() && tags.isEmpty() ->
                recordingRepository.getAllRecordings()
            query.isNotBlank() && tags.isEmpty() ->
                recordingRepository.searchRecordings(query)
            // Same source as the first branch; the tag narrowing happens in the combine below,
            // which reads _selectedTags a second time.
            query.isBlank() && tags.isNotEmpty() -> {
                // タグフィルタのみ：全件を取得してから絞り込む
                recordingRepository.getAllRecordings()
            }
            else ->
                recordingRepository.searchRecordings(query)
        }
    }
    .combine(_selectedTags) { list, tags ->
        // 複数タグ OR フィルタ（選択タグのいずれかを持つ録音のみ表示）
        if (tags.isEmpty()) list
        else list.filter { recording ->
            recording.tags.any { it.id in tags }
        }
    }
    .combine(_isStarFilterEnabled) { list, starOnly ->
        if (starOnly) list.filter { it.isStarred } else list
    }
    .combine(_sortOrder) { list, sort ->
        when (sort) {
            SortOrder.DATE_DESC -> list.sortedByDescending { it.timestamp }
            SortOrder.DATE_ASC -> list.sortedBy { it.timestamp }
            // Falls back from contact name to phone number, then to an empty string, so recordings
            // with neither sort first. Comparison is String natural order, which is
            // case-sensitive.
            SortOrder.NAME_ASC -> list.sortedBy { it.contactName ?: it.phoneNumber ?: "" }
            SortOrder.DURATION_DESC -> list.sortedByDescending { it.durationMs }
        }
    }
    .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // ─── 操作 ────────────────────────────────────────────────────────────────

    fun onSearchQueryChange(query: String) {
        _searchQuery.value = query
    }

    fun onTagToggle(tagId: Long) {
        // Builds a new set each time, so the StateFlow sees an unequal value and emits. For
        // example, toggling 3 on {1, 3} gives {1}, and toggling it again gives {1, 3}.
        _selectedTags.value = _selectedTags.value.let { current ->
            if (tagId in current) current - tagId else current + tagId
        }
    }

    /**
     * Any exception from toggleStar is logged and not rethrown. The visible list changes only when
     * the repository flow re-emits.
     */
    fun onStarToggle(recordingId: Long) {
        viewModelScope.launch {
            try {
                recordingRepository.toggleStar(recordingId)
            } catch (e: Exception) {
                Log.e(TAG, "スター切り替えエラー", e)
            }
        }
    }

    fun setSortOrder(order: SortOrder) {
        _sortOrder.value = order
    }

    fun toggleStarFilter() {
        // Flipping this re-runs only the star filter and the sort, not the repository query.
        _isStarFilterEnabled.value = !_isStarFilterEnabled.value
    }
}
