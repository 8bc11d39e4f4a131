/*
 * Hosts one Compose tree, Root, which shows either the login screen or a signed-in shell: a
 * contacts/profile tab bar plus one stacked screen at a time (chat, group or add-contact). A
 * notification's chat id travels from the intent into openChatId, and Root navigates to it and
 * clears it. Signing in from LoginScreen calls afterSignIn. Signing out leads to the SIGNED_OUT
 * broadcast, which calls show() to rebuild the composition. Store.init has to run before any of
 * this reads Store. Store.notice appears as a snackbar until OK is tapped or four seconds pass.
 */
package systems.quavovel.messenger

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Contacts
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Snackbar
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.ContextCompat
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import systems.quavovel.messenger.core.MessengerService
import systems.quavovel.messenger.core.Notifications
import systems.quavovel.messenger.core.Prefs
import systems.quavovel.messenger.core.Store
import systems.quavovel.messenger.ui.AddContactScreen
import systems.quavovel.messenger.ui.ChatScreen
import systems.quavovel.messenger.ui.ContactsScreen
import systems.quavovel.messenger.ui.GroupScreen
import systems.quavovel.messenger.ui.LoginScreen
import systems.quavovel.messenger.ui.MessengerTheme
import systems.quavovel.messenger.ui.ProfileScreen
import systems.quavovel.messenger.ui.green

/** The app's one window: Root, opened on the chat named by the "openChat" extra of a notification. */
class MainActivity : ComponentActivity() {
    /** Root clears it once the chat is open, so a later tap for the same chat opens it again. */
    var openChatId by mutableStateOf<Long?>(null)

    /** Store.signedOut (the socket's 401) broadcasts this: the window returns to the login screen. */
    private val signedOut = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before the intent is read and before Store.signedIn is checked below or in Root.
        Store.init(this)
        // Set before show() so the first composition already receives the chat id.
        openChatId = intent.openChat()
        // Not exported, so other apps cannot trigger the return to the login screen.
        ContextCompat.registerReceiver(this, signedOut, IntentFilter("systems.quavovel.messenger.SIGNED_OUT"),
            ContextCompat.RECEIVER_NOT_EXPORTED)
        // On a fresh sign-in this instead runs from LoginScreen's callback in Root.
        if (Store.signedIn) afterSignIn()
        show()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // An intent without the extra leaves any pending id untouched. Root resets the field to
        // null, so a repeat tap for the same chat still changes the value Root is keyed on.
        intent.openChat()?.let { openChatId = it }
    }

    override fun onDestroy() {
        // Pairs with the registration in onCreate.
        unregisterReceiver(signedOut)
        super.onDestroy()
    }

    /** A new composition (setContent on the old view would keep its state), so Root reads Store.signedIn afresh. */
    private fun show() {
        findViewById<ViewGroup>(android.R.id.content).removeAllViews()
        setContent { MessengerTheme(isSystemInDarkTheme()) { Root(openChatId) } }
    }

    /**
     * Reached from two places: onCreate when a session already exists, and LoginScreen's success
     * callback.
     */
    fun afterSignIn() {
        MessengerService.start(this)
        Store.refresh()
        askBatteryOnce()
    }

    /** Asks once to let the service run in the background, unless it already may. */
    private fun askBatteryOnce() {
        if (Prefs.batteryAsked) return
        // The flag is saved before the exemption check, so the prompt never comes back, even if
        // the app is already exempt or the settings screen fails to open.
        Prefs.batteryAsked = true
        if (getSystemService(PowerManager::class.java).isIgnoringBatteryOptimizations(packageName)) return
        // startActivity throws if no activity handles this settings action. That failure is
        // dropped, and the app carries on.
        runCatching {
            startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$packageName")))
        }
    }

    /**
     * getLongExtra's default of 0 can't be told apart from a real id of 0, so a missing extra is
     * reported as null instead.
     */
    private fun Intent.openChat(): Long? = if (hasExtra("openChat")) getLongExtra("openChat", 0) else null
}

/**
 * Group's existingChatId is null when a new group is being made. Otherwise it holds the chat to go
 * back to.
 */
private sealed interface Screen {
    data object List : Screen
    data object AddContact : Screen
    data class Chat(val chatId: Long) : Screen
    data class Group(val existingChatId: Long?) : Screen
}

private enum class Tab { CONTACTS, PROFILE }

@Composable
private fun Root(openChatId: Long?) {
    val activity = LocalContext.current as MainActivity
    // Only the login and profile callbacks change this. After a sign-out broadcast, show() builds
    // a new composition, which reads Store again.
    var signedIn by remember { mutableStateOf(Store.signedIn) }
    var tab by remember { mutableStateOf(Tab.CONTACTS) }
    var screen by remember { mutableStateOf<Screen>(Screen.List) }
    val notice by Store.notice.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()

    // Acts only when signed in. It switches to the contacts tab so that leaving the chat lands on
    // the list, then clears the activity's field. That clearing recomposes Root with null, and the
    // effect then does nothing.
    LaunchedEffect(openChatId) { if (openChatId != null && signedIn) { tab = Tab.CONTACTS; screen = Screen.Chat(openChatId); activity.openChatId = null } }
    // On the list, back is left to the system, which closes the window.
    BackHandler(enabled = screen !is Screen.List) {
        screen = when (val s = screen) {
            is Screen.Group -> s.existingChatId?.let { Screen.Chat(it) } ?: Screen.List
            else -> Screen.List
        }
    }

    // Nothing below is composed until signed in.
    if (!signedIn) {
        LoginScreen { signedIn = true; activity.afterSignIn() }
        return
    }
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().statusBarsPadding()) {
            Box(Modifier.weight(1f)) {
                when (val s = screen) {
                    is Screen.Chat -> ChatScreen(s.chatId, { screen = Screen.List }, { screen = Screen.Group(it) })
                    Screen.AddContact -> AddContactScreen({ screen = Screen.List }, { screen = Screen.List })
                    is Screen.Group -> GroupScreen(s.existingChatId, { screen = Screen.Chat(it) }, { screen = s.existingChatId?.let { Screen.Chat(it) } ?: Screen.List })
                    Screen.List -> when (tab) {
                        Tab.CONTACTS -> ContactsScreen(
                            { tile -> scope.launch {
                                // A tile with a chat id opens that chat. Otherwise the suspending
                                // Store.openDirect opens a direct chat with the peer, which is why
                                // this runs in scope.launch. If neither yields an id, nothing
                                // happens.
                                val id = tile.chatId ?: tile.peerId?.let { Store.openDirect(it)?.chatId }
                                // Clears this chat's message notifications before showing it.
                                if (id != null) { Notifications.cancelMessages(activity, id); screen = Screen.Chat(id) }
                            } },
                            { screen = Screen.Group(null) },
                            { screen = Screen.AddContact },
                        )
                        // Signing out resets the screen to the list; the SIGNED_OUT broadcast then starts Root afresh.
                        Tab.PROFILE -> ProfileScreen { signedIn = false; screen = Screen.List }
                    }
                }
            }
            // The tab bar shows only on the list, not inside a chat, group or add-contact screen.
            if (screen is Screen.List) {
                NavigationBar(containerColor = MaterialTheme.colorScheme.surface) {
                    NavigationBarItem(tab == Tab.CONTACTS, { tab = Tab.CONTACTS }, { Icon(Icons.Outlined.Contacts, null) }, label = { Text("Контакты") },
                        colors = NavigationBarItemDefaults.colors(selectedIconColor = green))
                    NavigationBarItem(tab == Tab.PROFILE, { tab = Tab.PROFILE }, { Icon(Icons.Outlined.Person, null) }, label = { Text("Профиль") },
                        colors = NavigationBarItemDefaults.colors(selectedIconColor = green))
                }
            }
        }
        // Drawn last inside the Box, so it overlays the bottom of the content.
        notice?.let { msg ->
            Snackbar(
                Modifier.align(Alignment.BottomCenter).padding(16.dp),
                action = { TextButton(onClick = { Store.clearNotice() }) { Text("OK") } },
                content = { Text(msg, fontSize = 17.sp) },
            )
            // Keyed on the text, so a different notice restarts the 4000 ms timer. Clearing the
            // notice removes both the snackbar and this effect.
            LaunchedEffect(msg) { delay(4000); Store.clearNotice() }
        }
    }
}
