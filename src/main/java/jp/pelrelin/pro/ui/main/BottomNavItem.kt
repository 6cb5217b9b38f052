/*
 * Sets the fixed bottom navigation tabs, each pairing a route string and a Japanese label with an
 * outlined icon and a filled icon.
 */
package jp.pelrelin.pro.ui.main

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.CalendarMonth as FilledCalendarMonth
import androidx.compose.material.icons.filled.Contacts as FilledContacts
import androidx.compose.material.icons.filled.Mic as FilledMic
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.Contacts
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Every tab passes an Icons.Outlined vector as icon and an Icons.Filled vector as selectedIcon.
 */
sealed class BottomNavItem(
    val route: String,
    val label: String,
    val icon: ImageVector,
    val selectedIcon: ImageVector
) {
    /**
     * The filled Mic, CalendarMonth and Contacts icons are imported under aliases because their
     * outlined versions are imported by the same names.
     */
    data object Recordings  : BottomNavItem("tab_recordings",  "録音",       Icons.Outlined.Mic,           Icons.Filled.FilledMic)
    data object Calendar    : BottomNavItem("tab_calendar",    "カレンダー", Icons.Outlined.CalendarMonth, Icons.Filled.FilledCalendarMonth)
    data object Contacts    : BottomNavItem("tab_contacts",    "連絡先",     Icons.Outlined.Contacts,      Icons.Filled.FilledContacts)
    data object Folders     : BottomNavItem("tab_folders",     "フォルダ",   Icons.Outlined.FolderOpen,    Icons.Filled.Folder)

    companion object {
        /**
         * Holds all four tabs in declaration order; a new subclass is not in this list unless it
         * is added here.
         */
        val items = listOf(Recordings, Calendar, Contacts, Folders)
    }
}
