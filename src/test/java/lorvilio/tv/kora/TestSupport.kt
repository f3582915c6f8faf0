package lorvilio.tv.kora

import android.content.Context
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The config file the start command serves: it holds every key. */
val servedConfig = File("stubs/config/config.json").readText()

/** A config URL on this machine that nothing listens at. */
const val UNREACHABLE_URL = "http://127.0.0.1:1/config.json"

/** Drops the process-wide RemoteConfigManager, which Robolectric keeps from one test to the next. */
fun resetConfigManager() {
    RemoteConfigManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
}

/** Caches [json] as a fetch would and drops the manager, so the next one starts from that cache. */
fun cacheConfig(json: String) {
    RuntimeEnvironment.getApplication().getSharedPreferences("lorvilio_tv_config_prefs", Context.MODE_PRIVATE)
        .edit().putString("config_json", json).commit()
    resetConfigManager()
}

/** Serves [body] with [status] after [delayMillis] at /config.json on 127.0.0.1 and points the app at it. */
class ConfigServer(body: String, status: Int = 200, delayMillis: Long = 0) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/config.json") { exchange ->
            Thread.sleep(delayMillis)
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }
    val url = "http://127.0.0.1:${server.address.port}/config.json"

    init {
        System.setProperty("lorvilio.config.url", url)
    }

    override fun close() {
        server.stop(0)
        System.clearProperty("lorvilio.config.url")
    }
}

/** Runs the main looper with its clock on by [millis]. */
fun runFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/** Runs the main looper, its clock on by [step] each round, until [done] holds. */
fun runUntil(step: Duration = Duration.ZERO, done: () -> Boolean) {
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idleFor(step)
        if (done()) return
        Thread.sleep(10)
    }
    fail("condition not reached")
}
