/*
 * Screen for searching people by name or login and adding them as contacts. Each edit of the query
 * field restarts a delayed search effect, which fills `results` and sets the `searching`,
 * `searched` and `error` flags. The body uses those flags to show a hint, a nothing-found message
 * or the result list. The screen passes its coroutine scope and the `added`, `adding` and `error`
 * holders to every list item; `addPerson` takes the same kinds of holders and updates them when an
 * add ends. After at least one successful add, a header button calls `onAdded`.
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import systems.quavovel.messenger.core.ApiError
import systems.quavovel.messenger.core.Store
import systems.quavovel.messenger.core.User

@Composable
fun AddContactScreen(onBack: () -> Unit, onAdded: () -> Unit) {
    // The current user is read only to show their own login in the hint; while it is null, the
    // hint shows an empty login.
    val me by Store.me.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()

    // All screen state lives in `remember`, so it survives recomposition but is reset when the
    // screen leaves composition.
    val query = remember { mutableStateOf("") }
    val searching = remember { mutableStateOf(false) }
    // The list stays in the order `searchContacts` returns it, and the user id is the list key, so
    // rows keep their identity as results change.
    val results = remember { mutableStateOf<List<Pair<User, Boolean>>>(emptyList()) }
    // Ids of people added during this screen's life. The set only grows, so the done button stays
    // visible once it appears.
    val added = remember { mutableStateOf<Set<Long>>(emptySet()) }
    // Id of the add in progress, or null; `addPerson` explains how overlapping adds share it.
    val adding = remember { mutableStateOf<Long?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // Separates "no search has finished yet" from "a search finished with nothing found", so the
    // empty message does not flash before the first answer.
    val searched = remember { mutableStateOf(false) }

    // Поиск с задержкой: ищем, когда пользователь перестал печатать
    LaunchedEffect(query.value) {
        error.value = null
        // The length check uses the trimmed text, so spaces do not count: "  ab " trims to "ab",
        // length 2, which clears the old results and shows the hint without asking the server.
        if (query.value.trim().length < 3) {
            results.value = emptyList()
            searched.value = false
            return@LaunchedEffect
        }
        // Each change of `query.value` cancels the running effect, including this delay, and
        // starts a new one. Only text that stays unchanged for 400 ms reaches the server; typing
        // "anna" quickly sends one search, not four.
        delay(400)
        // This is set only after the delay, so the spinner shows during the request and not while
        // the user is still typing.
        searching.value = true
        runCatching {
            // searchContacts trims the query; the field keeps it as typed.
            withContext(Dispatchers.IO) { searchContacts(query) }
        }.onSuccess { found ->
            searching.value = false
            results.value = found
            searched.value = true
        }.onFailure { e ->
            searching.value = false
            // A search cancelled by newer typing or by leaving the screen is no failure to show.
            if (e is CancellationException) throw e
            // Uses the server's readable message when the failure is an `ApiError`, and a generic
            // text otherwise. The old `results` are kept, so the list under the error stays as it
            // was.
            error.value = (e as? ApiError)?.humanMessage ?: "Не получилось найти"
        }
    }

    Column(modifier = Modifier.fillMaxSize().imePadding()) {
        // Шапка
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 4.dp, top = 8.dp, end = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack, modifier = Modifier.size(52.dp)) { backIcon() }
            Text(
                "Найти близкого",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.headlineSmall,
            )
            // This button only finishes the flow. The adds were already saved one by one in
            // `addPerson`.
            if (added.value.isNotEmpty()) {
                Button(
                    onClick = onAdded,
                    colors = ButtonDefaults.buttonColors(containerColor = green),
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 10.dp),
                ) { addButtonContent() }
            }
        }

        OutlinedTextField(
            value = query.value,
            onValueChange = { query.value = it },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp).height(76.dp),
            textStyle = MaterialTheme.typography.bodyLarge.copy(fontSize = 20.sp),
            label = { searchLabel() },
            leadingIcon = { searchIcon() },
            trailingIcon = {
                if (searching.value) {
                    CircularProgressIndicator(modifier = Modifier.size(22.dp), strokeWidth = 2.5.dp)
                }
            },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            singleLine = true,
        )

        error.value?.let {
            Text(it, fontSize = 17.sp, color = MaterialTheme.colorScheme.error,
                modifier = Modifier.padding(horizontal = 22.dp, vertical = 6.dp))
        }

        when {
            // Branch order matters: the short-query check comes first because the effect clears
            // `results` and `searched` for short text. During a first search `searched` is still
            // false, so the list branch below runs with an empty list while the field shows the
            // spinner.
            query.value.trim().length < 3 -> {
                Hint(me?.login ?: "")
            }
            // `!searching.value` keeps the nothing-found text hidden while a newer search runs
            // after an earlier empty answer.
            searched.value && results.value.isEmpty() && !searching.value -> {
                Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                    Text(
                        "Никого не нашли.\nПопробуйте ввести иначе\nили спросите точный логин.",
                        style = MaterialTheme.typography.titleMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                    )
                }
            }
            else -> {
                LazyColumn(
                    modifier = Modifier.weight(1f),
                    contentPadding = PaddingValues(horizontal = 14.dp, vertical = 6.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // The list is read once, so every item in this pass indexes the same snapshot
                    // even if `results` changes in between.
                    val list = results.value
                    items(list.size, AddContactKeyLookup({ it.first.id }, list), AddContactContentTypeLookup(AddContactNoContentType, list)) { index ->
                        AddContactItem(this, list, index, scope, added, adding, error)
                    }
                }
            }
        }
    }
}

/**
 * Centred prompt shown for short queries; it also shows the user's own login so they can tell it
 * to others.
 */
@Composable
private fun Hint(myLogin: String) {
    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 26.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            "Введите имя, фамилию или логин —\nи мы найдём человека.",
            style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(24.dp))
        Surface(shape = RoundedCornerShape(20.dp), color = MaterialTheme.colorScheme.primaryContainer) {
            Column(
                modifier = Modifier.padding(horizontal = 26.dp, vertical = 18.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    "Ваш логин — скажите его близким,\nчтобы они нашли вас",
                    fontSize = 16.sp, textAlign = TextAlign.Center,
                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    myLogin, style = MaterialTheme.typography.headlineMedium,
                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                )
            }
        }
    }
}

/**
 * One result card. The trailing slot puts `isAdding` first: a person being added shows the spinner
 * even if already marked as added; otherwise it shows the green mark or the add button.
 */
@Composable
internal fun PersonRow(
    user: User,
    isAlreadyAdded: Boolean,
    isAdding: Boolean,
    onAdd: () -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = MaterialTheme.colorScheme.surface,
        shadowElevation = 1.dp,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SmallAvatar(user.avatar, user.initials, user.color, size = 62.dp)
            Spacer(Modifier.width(14.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    user.fullName,
                    style = MaterialTheme.typography.titleMedium,
                    overflow = TextOverflow.Ellipsis, maxLines = 2,
                )
                Text(
                    user.login,
                    fontSize = 15.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Spacer(Modifier.width(10.dp))
            when {
                isAdding -> CircularProgressIndicator(modifier = Modifier.size(26.dp), strokeWidth = 3.dp)
                isAlreadyAdded -> {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Default.Check, null, tint = green, modifier = Modifier.size(26.dp))
                        Spacer(Modifier.width(6.dp))
                        Text("Добавлен", color = green, fontSize = 16.sp)
                    }
                }
                else -> Button(
                    onClick = onAdd,
                    colors = ButtonDefaults.buttonColors(containerColor = green, contentColor = Color.White),
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 12.dp),
                ) { addPersonButtonContent() }
            }
        }
    }
}

/**
 * Starts adding `user` in `scope`, so the request belongs to the screen's scope and not to the
 * list item. With two quick taps on A and then B, `adding` becomes B. A's end then leaves it alone
 * because of the id checks below, and B's spinner keeps running until B ends.
 */
internal fun addPerson(
    scope: CoroutineScope,
    adding: MutableState<Long?>,
    error: MutableState<String?>,
    added: MutableState<Set<Long>>,
    user: User,
) {
    // Set before launching so the row switches to the spinner and the old error disappears on the
    // same frame. Holds one id at a time, the latest tapped; null means no add is running, and only
    // that latest add's end clears it.
    adding.value = user.id
    error.value = null
    scope.launch {
        runCatching {
            withContext(Dispatchers.IO) { addContactRequest(user) }
        }.onSuccess {
            if (adding.value == user.id) adding.value = null
            // A new set is assigned instead of changing the old one, so Compose sees the change
            // and the header button and the row's mark update.
            added.value = added.value + user.id
            // Called only after a successful add.
            Store.refresh()
        }.onFailure { e ->
            if (adding.value == user.id) adding.value = null
            // A failed add leaves `added` unchanged, so the row shows its button again and can be
            // retried. The message replaces any search error, since both share `error`.
            error.value = (e as? ApiError)?.humanMessage ?: "Не получилось добавить"
        }
    }
}

/**
 * Small helpers so the layout code above passes short lambdas; each only sets the icon or text and
 * its size.
 */
@Composable
private fun backIcon() = BackArrow(27.dp)

@Composable
private fun searchLabel() = Text("Имя, фамилия или логин", fontSize = 17.sp)

@Composable
private fun searchIcon() = Icon(Icons.Default.Search, null, modifier = Modifier.size(28.dp))

@Composable
private fun addButtonContent() = Text("Готово", fontSize = 18.sp)

@Composable
private fun addPersonButtonContent() = Text("Добавить", fontSize = 16.sp)
