/*
 * Stand-in for the Android device and its launcher, for running the app on the JVM. Under
 * Robolectric it does the host's part and no more: starts MainActivity, the services and activities
 * that the app asks for (startForegroundService, startActivity, the PendingIntents of a notification),
 * runs the main looper, and reads and works the screen through Compose's semantics as a user would
 * (tap a text, type into a labelled field, back); the task's swipe, a reboot and the network's return.
 * The start command (Launcher.kt) and the tests use it.
 */
package stubhost

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowNetwork
import systems.quavovel.messenger.MainActivity
import systems.quavovel.messenger.core.MessengerService
import systems.quavovel.messenger.core.Store

class Host {
    val app = RuntimeEnvironment.getApplication()
    // Frames come as the looper's clock passes, like a device's vsync: by default Robolectric makes the
    // next frame at once, so a screen that keeps asking for frames (a menu's popup) never lets settle end.
    init { ShadowChoreographer.setPaused(true) }
    private val activities = mutableListOf<ActivityController<out Activity>>()
    var service: ServiceController<MessengerService>? = null
        private set
    private var startId = 0
    /** Intents for the system's own screens (settings), which this host only records. */
    val systemRequests = mutableListOf<Intent>()

    val top: Activity? get() = activities.lastOrNull()?.get()

    fun launch(intent: Intent = Intent(app, MainActivity::class.java)) { startActivity(intent); settle() }

    /** Runs the main looper for [millis] of its clock, letting network threads answer in between
     *  ([sleep] of real time a 50 ms step: 50 keeps the clock at the real pace). */
    fun settle(millis: Long = 1500, sleep: Long = 8) {
        repeat((millis / 50).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            // A device lays out what changed at its next frame; nothing is drawn here, so lay out.
            roots().forEach { it.measureAndLayoutForTest() }
            Thread.sleep(sleep)
            pump()
        }
    }

    /** Starts what the app asked for, and drops the activities that finished. */
    private fun pump() {
        val shadow = shadowOf(app)
        while (true) startService(shadow.nextStartedService ?: break)
        while (true) startActivity(shadow.nextStartedActivity ?: break)
        activities.filter { it.get().isFinishing || it.get().isDestroyed }.forEach {
            activities.remove(it)
            if (!it.get().isDestroyed) it.pause().stop().destroy()
        }
    }

    /** The activities end: at a test's end, so that none of its screens still reacts in the next test. */
    fun closeActivities() {
        activities.toList().forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        activities.clear()
    }

    private fun startActivity(intent: Intent) {
        val name = intent.component?.className ?: return run { systemRequests += intent }
        @Suppress("UNCHECKED_CAST") val cls = Class.forName(name) as Class<out Activity>
        // The app's activities are singleTop: a running one comes to the front with the new intent.
        val running = activities.firstOrNull { it.get().javaClass == cls && !it.get().isFinishing }
        if (running != null) {
            activities.remove(running); activities += running
            running.newIntent(intent)
        } else activities += Robolectric.buildActivity(cls, intent).setup()
    }

    private fun startService(intent: Intent) {
        val running = service
        service = (running?.withIntent(intent) ?: Robolectric.buildService(MessengerService::class.java, intent).create())
            .startCommand(0, ++startId)
        if (shadowOf(service!!.get()).isStoppedBySelf) { service!!.destroy(); service = null }
    }

    /** The swipe from the recent-tasks list: the activities go, the service hears of it. */
    fun removeTask() {
        activities.toList().forEach { it.pause().stop().destroy() }
        activities.clear()
        service?.get()?.onTaskRemoved(null)
        settle()
    }

    /** The phone restarts: the screens and the service end, the connection drops with the app's process
     *  and the notifications go; then the system sends BOOT_COMPLETED to the app's receivers. */
    fun reboot() {
        closeActivities()
        service?.destroy(); service = null
        Store.disconnect()
        app.getSystemService(NotificationManager::class.java).cancelAll()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        settle()
    }

    /** The network comes back: the callbacks that the app registered hear onAvailable. */
    fun networkAvailable() {
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks
            .forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        settle()
    }

    /** The system's photo picker, which the app asked for: the user picks [file], handed over as a content Uri. */
    fun pick(file: File) {
        val request = systemRequests.lastOrNull { it.action == MediaStore.ACTION_PICK_IMAGES } ?: error("the photo picker is not open")
        val uri = Uri.parse("content://stubhost.photos/${file.name}")
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
        shadowOf(top!!).receiveResult(request, Activity.RESULT_OK, Intent().setData(uri))
        settle()
    }

    // --- the screen -------------------------------------------------------------------------

    /** The windows' Compose roots, topmost first (dialogs and menus are windows of their own). */
    private fun roots(): List<RootForTest> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }
            .get(global.getMethod("getInstance").invoke(null)) as List<*>
        fun find(v: View): List<RootForTest> = when {
            v is RootForTest -> listOf(v)
            v is ViewGroup && v.isShown -> (0 until v.childCount).flatMap { find(v.getChildAt(it)) }
            else -> emptyList()
        }
        return views.filterIsInstance<View>().filter { it.isShown }.reversed().flatMap(::find)
    }

    private fun nodes(root: RootForTest) =
        root.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true).filter { it.layoutInfo.isPlaced }

    private fun SemanticsNode.texts(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    /** The texts of the topmost window, one line a node: [a button], «a field: its value». */
    fun screen(): List<String> = roots().firstOrNull()?.let(::nodes).orEmpty().mapNotNull { n ->
        val texts = n.texts().joinToString(" ").trim()
        val value = n.config.getOrNull(SemanticsProperties.EditableText)?.text
        when {
            value != null -> "«$texts: ${if (n.config.contains(SemanticsProperties.Password)) "•".repeat(value.length) else value}»"
            texts.isEmpty() -> null
            n.config.contains(SemanticsActions.OnClick) && n.config.getOrNull(SemanticsProperties.Disabled) == null -> "[$texts]"
            else -> texts
        }
    }

    private fun find(text: String, action: (SemanticsNode) -> Boolean): SemanticsNode {
        val all = roots().flatMap(::nodes).filter(action)
        return all.firstOrNull { n -> n.texts().any { it == text } }
            ?: all.firstOrNull { n -> n.texts().any { it.contains(text) } }
            ?: error("«$text» is not on the screen:\n" + screen().joinToString("\n"))
    }

    /** A finger can't work a disabled control: it is refused, and nothing changes. */
    private fun enabled(node: SemanticsNode, text: String) = node.also {
        check(!it.config.contains(SemanticsProperties.Disabled)) { "«$text» is disabled" }
    }

    fun tap(text: String) {
        enabled(find(text) { it.config.contains(SemanticsActions.OnClick) }, text).config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    fun type(label: String, text: String) {
        enabled(find(label) { it.config.contains(SemanticsActions.SetText) }, label).config[SemanticsActions.SetText].action!!
            .invoke(AnnotatedString(text))
        settle()
    }

    /** The back key, to the topmost window: a menu or dialog closes, else the activity goes back. */
    fun back() {
        val views = roots().map { it as View }
        val target = views.firstOrNull()?.rootView ?: top?.window?.decorView ?: error("the app is not open: open starts it")
        target.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        target.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        settle()
    }

    fun shot(file: File) {
        val view = (roots().firstOrNull() as? View)?.rootView ?: top!!.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    // --- notifications ----------------------------------------------------------------------

    val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).activeNotifications.toList()

    fun notificationLines() = notifications.map { sbn ->
        val e = sbn.notification.extras
        val actions = sbn.notification.actions.orEmpty().joinToString("") { " [${it.title}]" }
        "#${sbn.id} ${e.getCharSequence("android.title")}: ${e.getCharSequence("android.text")}$actions"
    }

    /** Presses a notification (found by its title or text): its action so named, or the notification itself. */
    fun press(text: String, action: String? = null) {
        val sbn = notifications.firstOrNull {
            listOf("android.title", "android.text").any { k -> it.notification.extras.getCharSequence(k)?.contains(text) == true }
        } ?: error("no notification «$text»: ${notificationLines()}")
        val n = sbn.notification
        // A tap on a notification that cancels itself takes it away, as the system does.
        if (action == null && n.flags and Notification.FLAG_AUTO_CANCEL != 0)
            app.getSystemService(NotificationManager::class.java).cancel(sbn.tag, sbn.id)
        val pending = if (action == null) n.contentIntent
            else n.actions.orEmpty().firstOrNull { it.title.contains(action, ignoreCase = true) }?.actionIntent
        fire(pending ?: error("no action «$action»: ${notificationLines()}"))
        settle()
    }

    private fun fire(pending: PendingIntent) {
        val shadow = shadowOf(pending)
        val intent = shadow.savedIntent
        when {
            shadow.isActivityIntent -> startActivity(intent)
            shadow.isBroadcastIntent -> (Class.forName(intent.component!!.className).getDeclaredConstructor()
                .newInstance() as BroadcastReceiver).onReceive(app, intent)
            else -> startService(intent)
        }
    }
}
