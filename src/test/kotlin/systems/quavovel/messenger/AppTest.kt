package systems.quavovel.messenger

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubhost.Host
import stubserver.StubServer
import systems.quavovel.messenger.core.Api
import systems.quavovel.messenger.core.Prefs
import systems.quavovel.messenger.core.Store

/** The app under Robolectric (Host) against a fresh stub server, signed out at the start. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val server = StubServer()
    lateinit var host: Host

    @Before
    fun startHost() {
        System.setProperty("messenger.server", server.start())
        host = Host()
    }

    @After
    fun stopHost() {
        // A screen left open would still act on Store in the next test, where chat ids repeat.
        host.closeActivities()
        // Store is one object for the whole run: end this test's session and socket.
        host.service?.destroy()
        Store.signedOut()
        // Compose's frame dispatcher outlives the test: a frame it asked for must run now, or the
        // next test's screen never recomposes.
        host.settle(500)
        server.shutdown()
    }

    /** The app started on a phone where anna signed in before: the token is stored, then the app starts. */
    fun startSignedIn() { Prefs.init(host.app); Api.login("anna", "secret1"); host.launch() }

    /** Holds the server's answers to requests whose path holds [path] until the returned gate opens. */
    fun hold(path: String): CountDownLatch {
        val gate = CountDownLatch(1)
        val mock = StubServer::class.java.getDeclaredField("server").apply { isAccessible = true }.get(server) as MockWebServer
        val answer = mock.dispatcher
        mock.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                if (path in request.path.orEmpty()) gate.await(10, TimeUnit.SECONDS)
                return answer.dispatch(request)
            }
        }
        return gate
    }

    fun sees(text: String) = host.screen().any { text in it }

    /** Runs the app until [done] holds, up to 10 s of its clock: the server's answers take real time. */
    fun until(done: () -> Boolean): Boolean {
        repeat(20) { if (done()) return true; host.settle(500, sleep = 25) }
        return done()
    }
}
