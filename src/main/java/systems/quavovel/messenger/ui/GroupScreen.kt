/*
 * Composable screen that either creates a new group or adds people to an existing chat. It reads
 * people and chats from Store flows, hides anyone already in the chat, and lets the user toggle
 * contacts into a picked set of ids. On submit it runs submitGroup on the IO dispatcher with the
 * picked and title state holders. It then calls Store.refresh and onDone with the returned chatId,
 * or shows an error. The busy flag blocks repeat submits and swaps the button label for a spinner.
 */
package systems.quavovel.messenger.ui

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
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import systems.quavovel.messenger.core.ApiError
import systems.quavovel.messenger.core.Store
import systems.quavovel.messenger.core.User

/** New group / add-to-group screen. */
@Composable
fun GroupScreen(existingChatId: Long?, onDone: (Long) -> Unit, onBack: () -> Unit) {
    val people by Store.people.collectAsStateWithLifecycle()
    val chats by Store.chats.collectAsStateWithLifecycle()
    // card is null in new-group mode and also when the id is not yet in chats; either way members
    // becomes empty, so every person is offered.
    val card = existingChatId?.let { chats[it] }
    val members = card?.members?.map { it.id }?.toSet() ?: emptySet()
    val scope = rememberCoroutineScope()

    // The MutableState holders are kept as values, not only delegated, because submitGroup takes
    // the holders themselves rather than their current contents.
    val titleState = remember { mutableStateOf("") }
    var title by titleState
    val pickedState = remember { mutableStateOf<Set<Long>>(emptySet()) }
    var picked by pickedState
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Example: people ids {1, 2, 3} with members {2} leaves contacts 1 and 3, so existing members
    // cannot be picked again.
    val contacts = people.filter { it.id !in members }

    Column(
        Modifier.fillMaxSize().imePadding(),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        Row(
            Modifier.fillMaxWidth().padding(start = 4.dp, top = 8.dp, end = 16.dp),
            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start,
        ) {
            IconButton(onClick = onBack, Modifier.size(52.dp)) { BackArrow(27.dp) }
            Text(
                if (existingChatId != null) "Добавить в группу" else "Новая группа",
                style = MaterialTheme.typography.headlineSmall,
            )
        }

        // The title field appears only in new-group mode, and only that mode requires a non-blank
        // title before the button enables.
        if (existingChatId == null) {
            OutlinedTextField(
                value = title, onValueChange = { title = it },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 8.dp).height(72.dp),
                textStyle = MaterialTheme.typography.bodyLarge.copy(fontSize = 20.sp),
                label = { Text("Название группы") },
                singleLine = true,
            )
        }

        Text(
            "Кого добавить (выбрано: ${picked.size})",
            Modifier.padding(start = 22.dp, end = 0.dp, top = 8.dp, bottom = 4.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 16.sp,
        )

        // weight(1f) on both the empty box and the list lets the middle area take the leftover
        // height, which keeps the error text and the button pinned at the bottom.
        if (contacts.isEmpty()) {
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                Text(
                    "Некого добавить —\nвсе уже в группе.",
                    textAlign = TextAlign.Center,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
        } else {
            LazyColumn(
                Modifier.weight(1f),
                contentPadding = PaddingValues(horizontal = 14.dp, vertical = 6.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Keying items by user id keeps each row's identity stable when contacts shrinks
                // or reorders after a Store update.
                items(contacts, key = { it.id }) { u ->
                    // Tapping a contact toggles it in the picked set
                    PickerItem(u, u.id in picked) {
                        // Example: picked {1}, tap user 3 gives {1, 3}, tap user 1 again gives
                        // {3}; the header count updates from picked.size.
                        picked = if (u.id in picked) picked - u.id else picked + u.id
                    }
                }
            }
        }

        // Any error stays visible until the next submit, which clears it.
        if (error != null) {
            Text(error!!, color = MaterialTheme.colorScheme.error, fontSize = 17.sp,
                modifier = Modifier.padding(horizontal = 20.dp))
        }

        Surface(color = MaterialTheme.colorScheme.surface, shadowElevation = 8.dp) {
            Button(
                onClick = {
                    if (!busy && picked.isNotEmpty()) {
                        // busy is set before launching, so the button disables and shows the
                        // spinner at once, and a second tap during the request does nothing.
                        busy = true; error = null
                        scope.launch {
                            runCatching {
                                // withContext moves submitGroup off the main thread, and the
                                // onSuccess and onFailure blocks resume in the composition's
                                // scope, where the state updates are made; runCatching turns any
                                // thrown exception into the failure branch.
                                withContext(Dispatchers.IO) { submitGroup(existingChatId, pickedState, titleState) }
                            }.onSuccess { c ->
                                busy = false; Store.refresh(); onDone(c.chatId)
                            }.onFailure {
                                busy = false
                                // An ApiError supplies its humanMessage. Any other failure, or an
                                // ApiError whose humanMessage is null, falls back to the fixed
                                // text.
                                error = (it as? ApiError)?.humanMessage ?: "Не получилось создать группу"
                            }
                        }
                    }
                },
                enabled = !busy && picked.isNotEmpty() && (existingChatId != null || title.isNotBlank()),
                modifier = Modifier.fillMaxWidth().navigationBarsPadding().padding(16.dp).height(66.dp),
                colors = ButtonDefaults.buttonColors(containerColor = green),
            ) {
                // The spinner replaces the label while busy, so the button keeps its size.
                if (busy) CircularProgressIndicator(Modifier.size(26.dp), color = Color.White, strokeWidth = 3.dp)
                else Text(if (existingChatId != null) "Добавить" else "Создать группу", fontSize = 20.sp)
            }
        }
    }
}

/** A contact to pick: photo, name and a check when picked; the whole row toggles. */
@Composable
private fun PickerItem(user: User, picked: Boolean, onClick: () -> Unit) {
    Surface(
        onClick = onClick, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp),
        color = if (picked) green.copy(alpha = 0.15f) else MaterialTheme.colorScheme.surface, shadowElevation = 1.dp,
    ) {
        Row(Modifier.padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            SmallAvatar(user.avatar, user.initials, user.color)
            Spacer(Modifier.width(14.dp))
            // weight(1f) gives the name all the leftover width, which pushes the check icon to the
            // row's end.
            Text(user.fullName, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
            if (picked) Icon(Icons.Default.CheckCircle, "Выбран", tint = green, modifier = Modifier.size(30.dp))
        }
    }
}
