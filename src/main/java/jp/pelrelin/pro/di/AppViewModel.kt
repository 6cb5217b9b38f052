package jp.pelrelin.pro.di

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewmodel.compose.viewModel
import jp.pelrelin.pro.CallRecorderApp

/**
 * Stands where hiltViewModel() would: the view model comes from the app component's factory, scoped
 * to the current owner (the navigation destination, so its arguments reach the SavedStateHandle).
 */
@Composable
inline fun <reified VM : ViewModel> appViewModel(): VM {
    val app = LocalContext.current.applicationContext as CallRecorderApp
    return viewModel(factory = app.component.viewModelFactory)
}
