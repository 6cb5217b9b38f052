package jp.pelrelin.pro.service

import android.Manifest
import android.appwidget.AppWidgetManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.CallLog
import android.provider.ContactsContract
import android.telephony.TelephonyManager
import android.view.ViewGroup
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.widget.TextView
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import java.net.ServerSocket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import jp.pelrelin.pro.CleanAppRule
import jp.pelrelin.pro.MainActivity
import jp.pelrelin.pro.R
import jp.pelrelin.pro.data.db.entity.RecordingEntity
import jp.pelrelin.pro.domain.model.NumberFilter
import jp.pelrelin.pro.ui.widget.RecordingAppWidget
import kotlin.math.sin
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadow.api.Shadow

/** Answers the call-log and contact look-ups with one number and one name; the call-log row is dated [loggedAt]. */
class PhoneBookProvider : ContentProvider() {
    companion object {
        var number: String? = null
        var loggedAt = Long.MAX_VALUE // by default, the row of the call in progress
    }
    override fun onCreate() = true
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        MatrixCursor(arrayOf(CallLog.Calls.NUMBER, ContactsContract.PhoneLookup.DISPLAY_NAME)).apply {
            number?.takeIf { a == null || loggedAt >= a[0].toLong() }?.let { addRow(arrayOf(it, "山田太郎")) }
        }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

/** Blocks 20 ms a read and returns a 16-bit tone, as a microphone would. */
object ToneSource : ShadowAudioRecord.AudioRecordSource {
    override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
        Thread.sleep(20)
        for (i in 0 until sizeInBytes / 2) {
            val s = (8000 * sin(i * 0.17)).toInt()
            audioData[offsetInBytes + 2 * i] = s.toByte()
            audioData[offsetInBytes + 2 * i + 1] = (s shr 8).toByte()
        }
        return sizeInBytes
    }
}

/** Runs the main looper until [get] gives a value (the service's scope runs there, its DB work on IO). */
fun <T> awaitValue(timeoutMs: Long = 10_000, get: () -> T?): T {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        get()?.let { return it }
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

/** Runs the main looper for [ms], letting queued work finish. */
fun settle(ms: Long) {
    val end = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** Sends https through a closed local port, so a model download fails without any network. */
fun blockHttps() {
    System.setProperty("https.proxyHost", "127.0.0.1")
    System.setProperty("https.proxyPort", ServerSocket(0).use { it.localPort }.toString())
}

fun unblockHttps() {
    System.clearProperty("https.proxyHost")
    System.clearProperty("https.proxyPort")
}

@RunWith(AndroidJUnit4::class)
class CallRecordingServiceTest {
    @get:Rule(order = 0) val clean = CleanAppRule()

    private val app get() = clean.app
    private val component get() = clean.component
    private val telephony get() = shadowOf(component.telephonyManagerProvider.get())
    private lateinit var service: ServiceController<CallRecordingService>

    @Before
    fun setUp() {
        blockHttps()
        shadowOf(app).grantPermissions(
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG,
            Manifest.permission.READ_CONTACTS, Manifest.permission.RECORD_AUDIO
        )
        ShadowAudioRecord.setSource(ToneSource)
        Robolectric.setupContentProvider(PhoneBookProvider::class.java, CallLog.AUTHORITY)
        Robolectric.setupContentProvider(PhoneBookProvider::class.java, ContactsContract.AUTHORITY)
        PhoneBookProvider.number = null
        PhoneBookProvider.loggedAt = Long.MAX_VALUE
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app,
            Configuration.Builder().setWorkerFactory(component.workerFactory).setExecutor(SynchronousExecutor()).build()
        )
        service = Robolectric.buildService(CallRecordingService::class.java).create()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @After
    fun tearDown() {
        service.destroy()
        unblockHttps()
    }

    private fun recordings(): List<RecordingEntity> =
        runBlocking { component.recordingDaoProvider.get().getAllRecordings().first() }

    private fun startedServices(cls: Class<*>): List<Intent> =
        generateSequence { shadowOf(app).nextStartedService }.filter { it.component?.className == cls.name }.toList()

    private fun transcriptionWork(callId: String): List<WorkInfo> =
        WorkManager.getInstance(app).getWorkInfosForUniqueWork("transcription_$callId").get()

    /** One call from OFFHOOK to IDLE; returns the completed row. */
    private fun recordCall(vararg states: Int): RecordingEntity {
        states.forEach { telephony.setCallState(it) }
        awaitValue { recordings().singleOrNull() }
        settle(300)
        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE)
        return awaitValue { recordings().single().takeIf { it.durationMs > 0 } }
    }

    private fun lineWindow(pkg: String, cls: String) =
        AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply {
            packageName = pkg
            className = cls
        }

    @Test
    fun outgoingCallIsRecordedToAWavFileAndQueuedForTranscription() {
        PhoneBookProvider.number = "090-1234-5678"
        runBlocking { component.appPreferencesProvider.get().setPreferredAudioSource("VOICE_COMMUNICATION") }

        telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK)
        val started = awaitValue { recordings().singleOrNull() }
        assertEquals("OUTGOING", started.callType)
        assertEquals("090-1234-5678", started.phoneNumber)
        assertEquals("山田太郎", started.contactName)
        assertEquals(false, started.isLineCall)
        settle(300)
        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE)

        val work = awaitValue { transcriptionWork(started.callId).singleOrNull() }
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
        val done = recordings().single()
        val file = File(done.filePath)
        val wav = file.readBytes()
        val header = ByteBuffer.wrap(wav, 0, 44).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals("RIFF", String(wav, 0, 4))
        assertEquals("WAVE", String(wav, 8, 4))
        assertEquals(1, header.getShort(22).toInt())
        assertEquals(16000, header.getInt(24))
        assertEquals(16, header.getShort(34).toInt())
        assertEquals(wav.size - 44, header.getInt(40))
        assertEquals((wav.size - 44) / 32L, done.durationMs)
        assertTrue(done.durationMs >= 200)
        assertEquals(file.length(), done.fileSizeBytes)
        assertEquals("VOICE_COMMUNICATION", done.audioSource)
        assertEquals("PENDING", done.transcriptionStatus)
    }

    @Test
    fun lineCallScreenIsRecordedAsALineCall() {
        runBlocking { component.appPreferencesProvider.get().setAutoTranscribe(false) }
        val detector = Robolectric.buildService(LineCallAccessibilityService::class.java).create().get()

        detector.onAccessibilityEvent(lineWindow("jp.naver.line.android", "jp.naver.line.android.voip.VoipCallActivity"))
        val start = startedServices(CallRecordingService::class.java).single()
        assertEquals(CallRecordingService.ACTION_START_LINE_RECORDING, start.action)
        service.withIntent(start).startCommand(0, 1)
        val row = awaitValue { recordings().singleOrNull() }
        assertEquals("LINE", row.callType)
        assertTrue(row.isLineCall)
        settle(300)

        detector.onAccessibilityEvent(lineWindow("jp.naver.line.android", "jp.naver.line.android.activity.main.MainActivity"))
        val stop = startedServices(CallRecordingService::class.java).single()
        assertEquals(CallRecordingService.ACTION_STOP_LINE_RECORDING, stop.action)
        service.withIntent(stop).startCommand(0, 2)
        val prefs = app.getSharedPreferences("widget_prefs", Context.MODE_PRIVATE)
        awaitValue { prefs.getInt("total_count", 0).takeIf { it == 1 } }
        val done = recordings().single()
        assertTrue(done.durationMs >= 200)
        // Auto-transcribe is off: the status stays as the completion wrote it and no work is queued.
        assertEquals("queued", done.transcriptionStatus)
        assertTrue(transcriptionWork(done.callId).isEmpty())
    }

    @Test
    fun stoppingTheServiceDuringACallStillSavesTheRecording() {
        telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK)
        val started = awaitValue { recordings().singleOrNull() }
        settle(300)
        service.destroy()
        val done = awaitValue { recordings().single().takeIf { it.durationMs > 0 } }
        assertEquals(File(done.filePath).length(), done.fileSizeBytes)
        awaitValue { transcriptionWork(started.callId).singleOrNull() }
        service = Robolectric.buildService(CallRecordingService::class.java).create()
    }

    @Test
    fun completedRecordingUpdatesTheHomeWidget() {
        PhoneBookProvider.number = "090-1234-5678"
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val widgetId = widgets.createWidget(RecordingAppWidget::class.java, R.layout.widget_recording)
        assertEquals("0件の録音 | 録音なし", widgets.getViewFor(widgetId).findViewById<TextView>(android.R.id.text2).text.toString())

        recordCall(TelephonyManager.CALL_STATE_OFFHOOK)
        val prefs = app.getSharedPreferences("widget_prefs", Context.MODE_PRIVATE)
        val info = awaitValue { prefs.getString("last_recording_info", null) }
        assertEquals(1, prefs.getInt("total_count", 0))
        assertTrue(info, info.startsWith("山田太郎 "))
        val view = awaitValue {
            widgets.getViewFor(widgetId).takeIf { it.findViewById<TextView>(android.R.id.text2).text.startsWith("1件") }
        }
        assertEquals("1件の録音 | $info", view.findViewById<TextView>(android.R.id.text2).text.toString())

        view.findViewById<TextView>(android.R.id.text1).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    @Test
    fun overlayShowsTheTimerWhileRecordingWhenAllowed() {
        val windows = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java))
        telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK)
        awaitValue { recordings().singleOrNull() }
        val show = startedServices(FloatingWidgetService::class.java).single()

        val overlay = Robolectric.buildService(FloatingWidgetService::class.java, show).create().startCommand(0, 1)
        assertTrue(windows.views.isEmpty()) // no overlay permission yet
        ShadowSettings.setCanDrawOverlays(true)
        overlay.withIntent(show).startCommand(0, 2)
        val timer = (windows.views.single() as ViewGroup).getChildAt(0) as TextView
        assertTrue(timer.text.toString(), timer.text.startsWith("● REC 00:0"))

        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE)
        val hide = awaitValue { startedServices(FloatingWidgetService::class.java).singleOrNull() }
        overlay.withIntent(hide).startCommand(0, 3)
        assertTrue(windows.views.isEmpty())
    }

    @Test
    fun excludedNumberIsNotRecorded() {
        runBlocking {
            component.numberFilterManagerProvider.get().addFilter("090-1111-2222", null, NumberFilter.FilterType.EXCLUDE)
        }
        PhoneBookProvider.number = "090-1111-2222"
        telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK)
        settle(300)
        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE)
        settle(300)

        PhoneBookProvider.number = "03-5555-6666"
        val recorded = recordCall(TelephonyManager.CALL_STATE_OFFHOOK)
        assertEquals("03-5555-6666", recorded.phoneNumber)
    }

    @Test
    fun missedCallIsNotRecordedAndAnAnsweredOneIsIncoming() {
        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING)
        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE)
        settle(300)
        assertTrue(recordings().isEmpty())

        val recorded = recordCall(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_OFFHOOK)
        assertEquals("INCOMING", recorded.callType)
    }

    @Test
    fun theCallLogRowOfAnEarlierCallIsNotTakenForThisOne() {
        PhoneBookProvider.number = "090-1234-5678"
        PhoneBookProvider.loggedAt = System.currentTimeMillis() - 60_000
        val recorded = recordCall(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_OFFHOOK)
        assertNull(recorded.phoneNumber)
        assertNull(recorded.contactName)
    }

    @Test
    fun aCallWaitingDuringACallKeepsItsOneRecordingUntilItEnds() {
        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING)
        telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK)
        val first = awaitValue { recordings().singleOrNull() }
        settle(300)
        // A second call rings and is declined: the state goes back to OFFHOOK for the call in progress.
        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING)
        telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK)
        settle(300)
        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE)
        val done = awaitValue { recordings().single().takeIf { it.durationMs > 0 } }
        assertEquals(listOf(first.callId, "INCOMING"), listOf(done.callId, done.callType))

        // The call in progress ends while another is waiting, which then rings out.
        telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK)
        awaitValue { recordings().takeIf { it.size == 2 } }
        settle(300)
        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING)
        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE)
        awaitValue { recordings().takeIf { rows -> rows.all { it.durationMs > 0 } } }
    }

    @Test
    fun lineStopNeverEndsAnOrdinaryCall() {
        telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK)
        awaitValue { recordings().singleOrNull() }
        startedServices(FloatingWidgetService::class.java)

        service.withIntent(Intent(CallRecordingService.ACTION_STOP_LINE_RECORDING)).startCommand(0, 1)
        assertTrue(startedServices(FloatingWidgetService::class.java).isEmpty()) // no hide: still recording
        settle(300)
        assertEquals(0L, recordings().single().durationMs)

        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE)
        awaitValue { recordings().single().takeIf { it.durationMs >= 300 } }
    }

    @Test
    fun lineDetectorReactsOnlyToLineCallScreenChanges() {
        val detector = Robolectric.buildService(LineCallAccessibilityService::class.java).create().get()
        val line = "jp.naver.line.android"
        detector.onAccessibilityEvent(lineWindow("com.example.other", "com.example.VoipCallActivity"))
        detector.onAccessibilityEvent(lineWindow(line, "$line.activity.chathistory.ChatHistoryActivity"))
        detector.onAccessibilityEvent(lineWindow(line, "$line.voip.VoipCallActivity"))
        detector.onAccessibilityEvent(lineWindow(line, "$line.call.CallActivity"))
        detector.onAccessibilityEvent(
            AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_CLICKED).apply { packageName = line; className = "$line.Foo" }
        )
        detector.onAccessibilityEvent(lineWindow(line, "$line.activity.chathistory.ChatHistoryActivity"))

        assertEquals(
            listOf(CallRecordingService.ACTION_START_LINE_RECORDING, CallRecordingService.ACTION_STOP_LINE_RECORDING),
            startedServices(CallRecordingService::class.java).map { it.action }
        )
    }
}
