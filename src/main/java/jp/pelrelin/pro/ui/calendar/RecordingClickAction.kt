/*
 * A click callback tied to one recording, which passes that recording's id to the given handler
 * when invoked.
 */
package jp.pelrelin.pro.ui.calendar

import jp.pelrelin.pro.domain.model.Recording

class RecordingClickAction(private val onRecordingClick: (Long) -> Unit, private val recording: Recording) :
    () -> Unit {
    override fun invoke() {
        onRecordingClick(recording.id)
    }
}
