/*
 * Shows one chat by collecting Store's chats, messages, calls and myCall flows and drawing a
 * header, an optional join-call button, the message list and an input row. Entering a chat id
 * loads it through Store.loadChat. Each time the message count changes, the list jumps to the end
 * and the chat is marked read. Menu actions and the rename dialog all go through the local act
 * helper: it runs an Api call on IO, then runs a follow-up such as reload or onBack, and sends any
 * failure to Store.report. The header menu offers group actions when chat.group is set, and
 * removing the peer from contacts otherwise.
 */
package systems.quavovel.messenger.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import systems.quavovel.messenger.core.Api
import systems.quavovel.messenger.core.Prefs
import systems.quavovel.messenger.core.Store

/** One chat: history, input, calls and the chat's menu (group or direct). */
@Composable
fun ChatScreen(chatId: Long, onBack: () -> Unit, onAddMembers: (Long) -> Unit) {
    val ctx = LocalContext.current
    // All four are Store-wide values; this screen picks its own chat out of them by chatId.
    val chats by Store.chats.collectAsStateWithLifecycle()
    val allMessages by Store.messages.collectAsStateWithLifecycle()
    val calls by Store.calls.collectAsStateWithLifecycle()
    val myCall by Store.myCall.collectAsStateWithLifecycle()
    // Null while Store holds no entry for this id, so the header shows an empty title, with no
    // avatar and no menu, until loadChat fills it.
    val chat = chats[chatId]
    // A chat with no loaded messages gives an empty list, so the effects and the list below never
    // see null.
    val messages = allMessages[chatId].orEmpty()
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    // The draft is keyed on chatId, so opening another chat in the same composition starts with
    // empty input; menu and renaming are not keyed and keep their values.
    var text by remember(chatId) { mutableStateOf("") }
    var menu by remember { mutableStateOf(false) }
    // The rename dialog is open while this holds the typed title.
    var renaming by remember { mutableStateOf<String?>(null) }

    // Keyed on chatId, so the chat is loaded once per id and again only if the id changes.
    LaunchedEffect(chatId) { Store.loadChat(chatId) }
    // A message arriving while the chat is open is shown and read at once: the list scrolls to
    // it, the tile loses its unread mark and another member's message gets a read receipt.
    LaunchedEffect(messages.size) {
        // An empty chat does nothing: no scroll, no read mark, no receipt.
        val last = messages.lastOrNull() ?: return@LaunchedEffect
        // Scrolls to the last index, e.g. with 12 messages it scrolls to item 11. Keyed on the
        // count only, so a change that keeps the count does not run this again.
        listState.scrollToItem(messages.size - 1)
        Store.markRead(chatId)
        // Only the newest message is acknowledged, and only when it has been sent and came from
        // someone else; a receipt is never sent for one's own message or a pending copy.
        if (!last.pending && last.senderId != Prefs.meId)
            Store.send("read") { put("chatId", chatId); put("messageId", last.id) }
    }

    // Runs a chat action's network call on IO; a failure goes to the snackbar, but not the
    // cancellation that leaving the chat brings.
    fun act(call: () -> Unit, done: () -> Unit) {
        scope.launch {
            // runCatching also catches the coroutine's CancellationException, which is why the
            // onFailure filter is needed; done runs on the composition's scope once withContext
            // has returned.
            runCatching { withContext(Dispatchers.IO) { call() } }.onSuccess { done() }
                .onFailure { if (it !is CancellationException) Store.report(it) }
        }
    }
    // The card and the tiles are reloaded so a new title or photo shows at once.
    val reload = { Store.loadChat(chatId); Store.refresh() }

    // The picker hands back a null uri when nothing was chosen, and then no upload starts.
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        act({
            // Copied to a cache file first, as for the profile photo.
            val file = File(ctx.cacheDir, "group_avatar_upload.jpg")
            // One fixed cache file name, so each upload overwrites the previous copy. A null
            // stream throws inside act and is reported like any other failure.
            ctx.contentResolver.openInputStream(uri)!!.use { input -> FileOutputStream(file).use { input.copyTo(it) } }
            // The upload runs inside act on IO; when it succeeds, reload refreshes the card and
            // the tiles.
            Api.uploadGroupAvatar(chatId, file)
        }, reload)
    }

    // imePadding keeps the input row above the on-screen keyboard.
    Column(Modifier.fillMaxSize().imePadding()) {
        Row(Modifier.fillMaxWidth().padding(start = 4.dp, top = 8.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, modifier = Modifier.size(52.dp)) { BackArrow(27.dp) }
            if (chat != null) SmallAvatar(chat.avatar, chat.initials, chat.color, 44.dp)
            Spacer(Modifier.width(10.dp))
            // The weight gives the title whatever width is left, so the call and menu buttons stay
            // at the end and a long title is cut with an ellipsis.
            Text(chat?.title ?: "", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The second argument is the video flag: false for this audio button, true for the
            // camera button next to it.
            IconButton(onClick = { Store.startCall(chatId, false) }) { Icon(Icons.Default.Call, "Аудиозвонок", tint = green) }
            IconButton(onClick = { Store.startCall(chatId, true) }) { Icon(Icons.Default.Videocam, "Видеозвонок", tint = green) }
            // The menu button only appears once the chat is known, because its items depend on
            // chat.group and chat.peerId.
            if (chat != null) Box {
                IconButton(onClick = { menu = true }) { Icon(Icons.Default.MoreVert, "Ещё") }
                DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                    if (chat.group) {
                        // Seeds the dialog with the current title, which opens it through the
                        // renaming state.
                        DropdownMenuItem({ Text("Переименовать группу") }, { menu = false; renaming = chat.title })
                        DropdownMenuItem({ Text("Сменить фото группы") }, {
                            menu = false
                            // ImageOnly limits the system picker to pictures.
                            photoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                        })
                        // Hands the chat id up; Root turns it into a group screen for this
                        // existing chat.
                        DropdownMenuItem({ Text("Добавить участников") }, { menu = false; onAddMembers(chatId) })
                        DropdownMenuItem({ Text("Выйти из группы") }, {
                            menu = false
                            // Leaves with the signed-in user's own id; on success the tiles are
                            // refreshed and the screen closes, because the chat is no longer the
                            // user's.
                            act({ Api.leaveGroup(chatId, Prefs.meId) }) { Store.refresh(); onBack() }
                        })
                    } else chat.peerId?.let { peerId ->
                        DropdownMenuItem({ Text("Удалить из близких") }, {
                            menu = false
                            // On success the tiles are refreshed and the screen closes.
                            act({ Api.removeContact(peerId) }) { Store.refresh(); onBack() }
                        })
                    }
                }
            }
        }

        // A call running in this chat that this device is not part of can be joined.
        if (calls[chatId] != null && myCall?.chatId != chatId) {
            // Shown when Store knows of a call in this chat and the device's own call is in
            // another chat or there is none.
            Button(
                onClick = { Store.joinCall(chatId) },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 4.dp).height(56.dp),
                colors = ButtonDefaults.buttonColors(containerColor = green),
            ) { Text("Подключиться к звонку", fontSize = 18.sp) }
        }

        // Takes all the height between the header and the input row, so the input stays pinned at
        // the bottom.
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            state = listState,
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Message ids are unique; pending copies carry negative ones.
            items(
                messages.size,
                ChatItemKey({ it.id }, messages),
                ChatItemContentType(ChatNoContentType, messages),
            ) { index -> ChatItemContent(messages, chat).invoke(this, index) }
        }

        Row(Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Grows up to five lines before it scrolls inside.
            OutlinedTextField(
                value = text, onValueChange = { text = it },
                modifier = Modifier.weight(1f),
                textStyle = MaterialTheme.typography.bodyLarge.copy(fontSize = 19.sp),
                label = { Text("Сообщение") },
                maxLines = 5,
            )
            // Enabled only for non-blank text. The text goes to Store untrimmed, and the draft is
            // cleared at once rather than after the send.
            IconButton(
                onClick = { Store.sendMessage(chatId, text); text = "" },
                enabled = text.isNotBlank(),
                modifier = Modifier.size(56.dp),
            ) { Icon(Icons.AutoMirrored.Filled.Send, "Отправить", Modifier.size(30.dp), tint = green) }
        }
    }

    // Each keystroke writes back into renaming. Save closes the dialog first, then renames with
    // the trimmed text, e.g. "  Family " becomes "Family". A blank title disables Save.
    renaming?.let { title ->
        AlertDialog(
            onDismissRequest = { renaming = null },
            title = { Text("Название группы", fontSize = 20.sp) },
            text = { OutlinedTextField(title, { renaming = it }, label = { Text("Новое название") }, singleLine = true) },
            confirmButton = {
                TextButton(onClick = {
                    renaming = null
                    act({ Api.renameGroup(chatId, title.trim()) }, reload)
                }, enabled = title.isNotBlank()) { Text("Сохранить", fontSize = 18.sp) }
            },
            dismissButton = { TextButton(onClick = { renaming = null }) { Text("Отмена", fontSize = 18.sp) } },
        )
    }
}
