package jp.pelrelin.pro.service

import android.content.Intent
import android.os.Looper
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.concurrent.TimeUnit
import jp.pelrelin.pro.CleanAppRule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBroadcastPendingResult

@RunWith(AndroidJUnit4::class)
class BootReceiverTest {
    @get:Rule(order = 0) val clean = CleanAppRule()

    /** Delivers BOOT_COMPLETED to the manifest's receiver, waits for its goAsync work, returns the started services. */
    private fun boot(): List<String?> {
        val app = clean.app
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, BootReceiver::class.java))
        shadowOf(Looper.getMainLooper()).idle()
        val receiver = shadowOf(app).registeredReceivers.map { it.broadcastReceiver }.filterIsInstance<BootReceiver>().single()
        val pending = shadowOf(receiver).originalPendingResult
        Shadow.extract<ShadowBroadcastPendingResult>(pending).future.get(10, TimeUnit.SECONDS)
        return generateSequence { shadowOf(app).nextStartedService }.map { it.component?.className }.toList()
    }

    @Test
    fun bootStartsTheServiceOnlyWhenItIsEnabled() {
        val prefs = clean.component.appPreferencesProvider.get()
        runBlocking { prefs.setServiceEnabled(true) }
        assertEquals(listOf(CallRecordingService::class.java.name), boot())

        runBlocking { prefs.setServiceEnabled(false) }
        assertEquals(emptyList<String?>(), boot())
    }
}
