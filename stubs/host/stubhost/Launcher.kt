/*
 * The start command's entry (see README): runs the app under Robolectric through Host, against the
 * server named by -Dmessenger.server, and takes one command a line from standard input:
 *   tap <text> | type <label> = <text> | back | press <notification text> [| <action>]
 *   pick <image file> (in the photo picker the app opened) | wait [seconds] | shot <file.png> | quit
 *   open (the app's icon) | swipe (from the recent tasks) | reboot | network (it comes back)
 * After each step, and whenever they change meanwhile, it prints the texts on the screen, the
 * notifications and what was asked of the system. The clock runs at the real pace between commands.
 */
package stubhost

import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

fun main() {
    val result = JUnitCore().run(AppRun::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "ru") // a Russian-speaking phone, as the app's users have
class AppRun {
    @Test
    fun run() {
        val host = Host()
        host.launch()
        var asked = 0
        fun state() = host.screen() + host.notificationLines()
        var shown = state()
        fun show() {
            shown = state()
            println("── экран ──"); host.screen().forEach(::println)
            host.notificationLines().takeIf { it.isNotEmpty() }?.let { println("── уведомления ──"); it.forEach(::println) }
            host.systemRequests.drop(asked).forEach { println("── система: ${it.action} ${it.data ?: ""}") }
            asked = host.systemRequests.size
            print("> "); System.out.flush()
        }
        show()
        val input = LinkedBlockingQueue<String>()
        thread(isDaemon = true) { do { val l = readLine(); input.put(l ?: "quit") } while (l != null) }
        while (true) {
            val line = input.poll()?.trim()
            if (line == null) { host.settle(250, sleep = 50); if (state() != shown) show(); continue }
            val (word, rest) = line.split(" ", limit = 2).let { it[0] to it.getOrElse(1) { "" }.trim() }
            runCatching {
                when (word) {
                    "tap" -> host.tap(rest)
                    "type" -> rest.split("=", limit = 2).let { host.type(it[0].trim(), it.getOrElse(1) { "" }.trim()) }
                    "back" -> host.back()
                    "press" -> rest.split("|", limit = 2).let { host.press(it[0].trim(), it.getOrNull(1)?.trim()) }
                    "pick" -> host.pick(File(rest))
                    "wait", "" -> host.settle(((rest.toDoubleOrNull() ?: 1.0) * 1000).toLong())
                    "shot" -> host.shot(File(rest.ifEmpty { "screen.png" })).also { println("сохранено: $rest") }
                    "open" -> host.launch()
                    "swipe" -> host.removeTask()
                    "reboot" -> host.reboot()
                    "network" -> host.networkAvailable()
                    "quit" -> return
                    else -> println("команды: tap, type, back, press, pick, wait, shot, open, swipe, reboot, network, quit")
                }
            }.onFailure { println("! ${it.message}") }
            show()
        }
    }
}
