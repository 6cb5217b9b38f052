/*
 * Groups the repository's recordings by contact for a list screen and tracks which groups are
 * expanded. Groups are rebuilt on every repository emission, while expansion state is kept
 * separately and keyed by the same contactKey strings.
 */
package jp.pelrelin.pro.ui.contacts

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import jp.pelrelin.pro.domain.model.ContactGroup
import jp.pelrelin.pro.domain.repository.RecordingRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import javax.inject.Inject

@HiltViewModel
class ContactListViewModel @Inject constructor(
    private val recordingRepository: RecordingRepository
) : ViewModel() {

    /**
     * The key is the contact name, else the phone number, else a fixed label, so the same number
     * with and without a name forms two groups. Groups sort by newest call with their recordings
     * newest first, and upstream stops 5 s after the last collector leaves.
     */
    val contactGroups: StateFlow<List<ContactGroup>> =
        recordingRepository.getAllRecordings()
            .map { recordings ->
                recordings.groupBy { rec ->
                    rec.contactName ?: rec.phoneNumber ?: "不明"
                }.map { (key, recs) ->
                    ContactGroup(
                        contactKey = key,
                        contactName = recs.firstOrNull()?.contactName,
                        phoneNumber = recs.firstOrNull()?.phoneNumber,
                        recordings = recs.sortedByDescending { it.timestamp },
                        totalCount = recs.size,
                        lastCallTimestamp = recs.maxOfOrNull { it.timestamp } ?: 0L
                    )
                }.sortedByDescending { it.lastCallTimestamp }
            }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    private val _expandedContacts = MutableStateFlow<Set<String>>(emptySet())
    val expandedContacts: StateFlow<Set<String>> = _expandedContacts.asStateFlow()

    fun toggleExpanded(contactKey: String) {
        // Adds the key if absent and removes it if present; assigning a new Set makes the
        // StateFlow emit.
        _expandedContacts.value = _expandedContacts.value.let { current ->
            if (contactKey in current) current - contactKey else current + contactKey
        }
    }
}
