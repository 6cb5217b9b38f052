/*
 * Exposes NumberFilterManager's exclude and include lists as UI state and passes add and remove
 * requests to it. Writes run as viewModelScope coroutines, so they are cancelled when the view
 * model is cleared.
 */
package jp.pelrelin.pro.ui.numberfilter

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import jp.pelrelin.pro.domain.model.NumberFilter
import jp.pelrelin.pro.service.NumberFilterManager
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@HiltViewModel
class NumberFilterViewModel @Inject constructor(
    private val numberFilterManager: NumberFilterManager
) : ViewModel() {

    /**
     * Collection starts with the first subscriber and then runs until the view model is cleared;
     * until the first emission, readers see an empty list.
     */
    val excludeList: StateFlow<List<NumberFilter>> =
        numberFilterManager.getExcludeList()
            .stateIn(viewModelScope, SharingStarted.Lazily, emptyList())

    val includeList: StateFlow<List<NumberFilter>> =
        numberFilterManager.getIncludeList()
            .stateIn(viewModelScope, SharingStarted.Lazily, emptyList())

    fun addFilter(phoneNumber: String, contactName: String?, filterType: NumberFilter.FilterType) {
        // The caller gets no result; any change shows up only through excludeList or includeList.
        viewModelScope.launch {
            numberFilterManager.addFilter(phoneNumber, contactName, filterType)
        }
    }

    fun removeFilter(filter: NumberFilter) {
        viewModelScope.launch {
            numberFilterManager.removeFilter(filter)
        }
    }
}
