/*
 * Route strings for the app's navigation destinations; two routes contain a {recordingId}
 * placeholder that the helper functions fill in.
 */
package jp.pelrelin.pro.ui.navigation

object AppRoutes {
    const val SETUP = "setup"
    const val MAIN = "main"
    const val SETTINGS = "settings"
    const val RECORDING_DETAIL = "recording/{recordingId}"
    const val RECORDINGS = "recordings"
    const val TAGS = "tags"
    const val CALENDAR = "calendar"
    const val STATISTICS = "statistics"
    const val DICTIONARY = "dictionary"
    const val NUMBER_FILTER = "number_filter"
    const val FOLDERS = "folders"
    const val EDITOR = "editor/{recordingId}"
    const val VOICE_RECORDER = "voice_recorder"

    /**
     * Builds the concrete path for RECORDING_DETAIL, so id 42 gives "recording/42"; keep each
     * prefix matching its pattern.
     */
    fun recordingDetail(recordingId: Long) = "recording/$recordingId"
    fun editor(recordingId: Long) = "editor/$recordingId"
}
