package jp.pelrelin.pro.ui.settings

import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToNode
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import jp.pelrelin.pro.whisper.WhisperModelManager
import org.robolectric.Shadows.shadowOf

/** A server on 127.0.0.1 for the update feed and the model download; [handler] answers every request. */
class LocalHttpServer(var handler: (HttpExchange) -> Unit) : AutoCloseable {
    val hits = AtomicInteger()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            hits.incrementAndGet()
            try {
                handler(exchange)
            } finally {
                exchange.close()
            }
        }
        start()
    }

    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    override fun close() = server.stop(0)

    companion object {
        fun HttpExchange.reply(code: Int, body: ByteArray = ByteArray(0)) {
            sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
            responseBody.write(body)
        }

        /** Sends a 16 KB model in two halves, the second only once [rest] is counted down, so 50% can be seen. */
        fun HttpExchange.replyModelInHalves(rest: CountDownLatch) {
            sendResponseHeaders(200, 2L * 8192)
            responseBody.write(ByteArray(8192) { 1 })
            responseBody.flush()
            rest.await(20, TimeUnit.SECONDS)
            responseBody.write(ByteArray(8192) { 1 })
        }
    }
}

/** Points the default model's download at [url] for the duration of [block]. */
inline fun withModelUrl(url: String, block: () -> Unit) {
    @Suppress("UNCHECKED_CAST")
    val models = WhisperModelManager.AVAILABLE_MODELS as MutableMap<String, WhisperModelManager.ModelInfo>
    val original = models.getValue(WhisperModelManager.DEFAULT_MODEL)
    models[WhisperModelManager.DEFAULT_MODEL] = original.copy(downloadUrl = url)
    try {
        block()
    } finally {
        models[WhisperModelManager.DEFAULT_MODEL] = original
    }
}

/** Scrolls the screen's lazy list to the node with [text]. */
fun ComposeTestRule.scrollTo(text: String): SemanticsNodeInteraction {
    onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))
    return onNodeWithText(text)
}

/** waitUntil that also runs the main looper, where a DataStore edit runs its transform and a view model resumes. */
fun ComposeTestRule.waitOnMain(timeoutMillis: Long = 10_000, condition: () -> Boolean) =
    waitUntil(timeoutMillis) { shadowOf(Looper.getMainLooper()).idle(); condition() }
