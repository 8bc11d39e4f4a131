/*
 * Renders the profile editor. It reads the current user from Store.me, seeds editable name and
 * login fields from it, and sends changes through Api off the main thread. Login edits are checked
 * against the server after a pause, and the result gates the save button. Photo changes go through
 * the system media picker, and each successful server change ends with Store.refresh() so the
 * shown user updates. Busy flags and the error and success texts are screen state that the actions
 * set and clear, and account deletion passes through a confirmation dialog first.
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import systems.quavovel.messenger.core.Api
import systems.quavovel.messenger.core.ApiError
import systems.quavovel.messenger.core.MessengerService
import systems.quavovel.messenger.core.Store
import systems.quavovel.messenger.core.User

/**
 * onSignOut is called after a confirmed account deletion and is also handed to signOut for the
 * plain sign-out button.
 */
@Composable
fun ProfileScreen(onSignOut: () -> Unit) {
    val ctx = LocalContext.current
    val me by Store.me.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()

    // These fields are keyed on the user id. Typed values survive recompositions and Store
    // refreshes of the same user, and are reseeded only when a different user, or null, arrives. A
    // null user gives empty fields.
    var firstName by remember(me?.id) { mutableStateOf(me?.firstName ?: "") }
    var lastName by remember(me?.id) { mutableStateOf(me?.lastName ?: "") }
    var login by remember(me?.id) { mutableStateOf(me?.login ?: "") }
    var password by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }
    // err and saved hold the error and success lines shown under the fields; save clears both
    // before it starts.
    var saved by remember { mutableStateOf<String?>(null) }
    var loginError by remember { mutableStateOf<String?>(null) }
    var avatarBusy by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }

    // Each change of login restarts this effect and cancels the previous run while it waits in
    // delay, so only a value left untouched for 450 ms is checked. For example, typing "ann" then
    // "anna" within that window checks just "anna".
    LaunchedEffect(login) {
        loginError = null
        // With no loaded user the check is skipped and loginError stays null.
        val current = me?.login ?: return@LaunchedEffect
        // The user's own login, in any letter case, and values shorter than 3 characters are not
        // checked; the save button rejects short logins anyway.
        if (login.equals(current, ignoreCase = true) || login.length < 3) return@LaunchedEffect
        delay(450)
        // A failed check is swallowed and leaves loginError null, so a network error does not
        // block saving. A taken login with a null reason gets the default message.
        runCatching { withContext(Dispatchers.IO) { Api.checkLogin(login) } }
            .onSuccess { (available, reason) ->
                loginError = if (available) null else (reason ?: "Этот логин уже занят")
            }
    }

    // A null uri means the picker closed without a choice, and nothing changes.
    val avatarPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        avatarBusy = true
        err = null
        scope.launch {
            // pickImageUpload copies the picked image to a cache file and uploads it; a failure
            // of either step clears the spinner and shows the server's message or a generic one.
            runCatching { withContext(Dispatchers.IO) { pickImageUpload(ctx, uri) } }
                .onSuccess {
                    avatarBusy = false
                    // Refreshing Store reloads me, which this screen collects, so the avatar and
                    // the remove button follow the new state.
                    Store.refresh()
                    saved = "Фото обновлено"
                }
                .onFailure {
                    avatarBusy = false
                    err = (it as? ApiError)?.humanMessage ?: "Не получилось загрузить фото"
                }
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .imePadding()
            .padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("Профиль", style = MaterialTheme.typography.headlineMedium, modifier = Modifier.align(Alignment.Start))
        Spacer(Modifier.height(20.dp))

        Box(contentAlignment = Alignment.BottomEnd) {
            Avatar(
                me?.avatar,
                me?.initials ?: "?",
                me?.color ?: 0,
                Modifier.size(150.dp),
                34.dp,
                62.sp
            )
            // The spinner sits in a box of the same 150.dp size as the avatar, centred over it
            // while an upload runs.
            if (avatarBusy) {
                Box(Modifier.size(150.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = Color.White)
                }
            }
        }
        Spacer(Modifier.height(14.dp))
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Button(
                onClick = { avatarPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                contentPadding = PaddingValues(horizontal = 20.dp, vertical = 14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = green)
            ) { Text("Сменить фото", fontSize = 17.sp) }
            // The remove button appears only when the user has an avatar. It sets no busy flag, so
            // its result shows only as a message and the refreshed user.
            if (me?.avatar != null) {
                OutlinedButton(
                    onClick = {
                        scope.launch {
                            runCatching { withContext(Dispatchers.IO) { Api.removeAvatar() } }.onSuccess { Store.refresh(); saved = "Фото удалено" }
                                .onFailure { err = (it as? ApiError)?.humanMessage ?: "Не получилось удалить фото" }
                        }
                    },
                    contentPadding = PaddingValues(horizontal = 18.dp, vertical = 14.dp)
                ) { Text("Удалить фото", fontSize = 17.sp) }
            }
        }
        Spacer(Modifier.height(26.dp))

        Field(firstName, { firstName = it }, "Имя")
        Spacer(Modifier.height(14.dp))
        Field(lastName, { lastName = it }, "Фамилия")
        Spacer(Modifier.height(14.dp))
        // Only letters, digits, '.', '_' and '-' survive typing or pasting, so "a b@c" becomes
        // "abc". isLetterOrDigit accepts letters of any script, not just ASCII.
        Field(login, { l -> login = l.filter { it.isLetterOrDigit() || it in "._-" } },
            "Логин", KeyboardType.Ascii, error = loginError)
        Spacer(Modifier.height(14.dp))
        Field(password, { password = it }, "Новый пароль (если нужно поменять)", KeyboardType.Password, true, ImeAction.Done)

        // Each message line renders only while its text is non-null, with its own spacer so no gap
        // is left when it is absent.
        err?.let { Spacer(Modifier.height(14.dp)); Text(it, color = MaterialTheme.colorScheme.error, fontSize = 17.sp) }
        saved?.let { Spacer(Modifier.height(14.dp)); Text(it, color = green, fontSize = 17.sp) }
        Spacer(Modifier.height(24.dp))

        // The lambdas let save read and write this screen's state. The field values are passed as
        // they are at the tap, so edits made while the request runs are not sent.
        Button(
            onClick = { save(scope, { busy }, { busy = it }, { err = it }, { saved = it }, firstName, lastName, login, me, { password = "" }, password) },
            modifier = Modifier.fillMaxWidth().height(66.dp),
            enabled = !busy && firstName.isNotBlank() && lastName.isNotBlank() && login.length >= 3 && loginError == null,
            colors = ButtonDefaults.buttonColors(containerColor = green)
        ) {
            // While busy the label becomes a spinner, and the enabled condition above keeps the
            // button disabled then.
            if (busy) CircularProgressIndicator(Modifier.size(26.dp), color = Color.White, strokeWidth = 3.dp)
            else Text("Сохранить", fontSize = 20.sp)
        }

        Spacer(Modifier.height(28.dp))
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(18.dp),
            color = MaterialTheme.colorScheme.surfaceVariant
        ) {
            Column(Modifier.padding(16.dp), horizontalAlignment = Alignment.Start) {
                Text("Ваш логин для друзей", fontSize = 15.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                // Shows the stored login from Store.me, not the field being edited, so it changes
                // only after a successful save and refresh.
                Text(me?.login ?: "", style = MaterialTheme.typography.titleLarge, fontSize = 22.sp)
            }
        }

        Spacer(Modifier.height(24.dp))
        // signOut runs in this screen's coroutine scope and receives onSignOut to call.
        OutlinedButton(
            onClick = { scope.launch { signOut(ctx, onSignOut) } },
            modifier = Modifier.fillMaxWidth().height(60.dp)
        ) { Text("Выйти", fontSize = 18.sp) }

        Spacer(Modifier.height(14.dp))
        OutlinedButton(
            onClick = { confirmDelete = true },
            modifier = Modifier.fillMaxWidth().height(60.dp),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error)
        ) { Text("Удалить аккаунт", fontSize = 18.sp) }

        Spacer(Modifier.height(30.dp))
    }

    // Closing the dialog by tapping outside, by cancelling or by confirming all reset
    // confirmDelete, so it never reopens on its own.
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text("Удалить аккаунт?", fontSize = 20.sp) },
            text = { Text("Аккаунт и все сообщения будут удалены без возможности восстановления.", fontSize = 17.sp) },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = false
                    scope.launch {
                        // Local data is cleared, the service stopped and the user signed out only after
                        // the server confirms the deletion; on failure the screen stays as it is.
                        runCatching { withContext(Dispatchers.IO) { Api.deleteAccount() } }.onSuccess {
                            Store.signedOut(); MessengerService.stop(ctx); onSignOut()
                        }
                    }
                }) { Text("Удалить", color = MaterialTheme.colorScheme.error, fontSize = 18.sp) }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("Отмена", fontSize = 18.sp) } }
        )
    }
}

/**
 * Wraps a single-line outlined field of fixed 72.dp height, with an optional error line below it.
 * A non-null error both switches the field to its error style and shows the text. password masks
 * the characters, and the keyboard type and IME action default to text and Next.
 */
@Composable
private fun Field(
    value: String,
    onChange: (String) -> Unit,
    label: String,
    type: KeyboardType = KeyboardType.Text,
    password: Boolean = false,
    imeAction: ImeAction = ImeAction.Next,
    error: String? = null
) {
    Column(Modifier.fillMaxWidth()) {
        OutlinedTextField(
            value = value,
            onValueChange = onChange,
            label = { Text(label, fontSize = 16.sp) },
            singleLine = true,
            isError = error != null,
            modifier = Modifier.fillMaxWidth().height(72.dp),
            textStyle = MaterialTheme.typography.bodyLarge.copy(fontSize = 20.sp),
            keyboardOptions = KeyboardOptions(keyboardType = type, imeAction = imeAction),
            visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        )
        error?.let {
            Text(it, color = MaterialTheme.colorScheme.error, fontSize = 15.sp,
                modifier = Modifier.padding(start = 8.dp, top = 4.dp))
        }
    }
}

/**
 * Starts the profile update in scope and reports through the given setters. The isBusy check drops
 * a repeated call while a save runs. Both messages are cleared and busy is set before launching.
 * On success the typed password is cleared, the success text shown and Store refreshed; on failure
 * the ApiError's humanMessage or a generic text is shown. busy is reset in both cases.
 */
private fun save(
    scope: CoroutineScope,
    isBusy: () -> Boolean,
    setBusy: (Boolean) -> Unit,
    setErr: (String?) -> Unit,
    setSaved: (String?) -> Unit,
    firstName: String,
    lastName: String,
    login: String,
    prev: User?,
    clearPassword: () -> Unit,
    password: String
) {
    if (isBusy()) return
    setErr(null); setSaved(null); setBusy(true)
    scope.launch {
        runCatching {
            withContext(Dispatchers.IO) {
                // The login is sent only when it differs exactly from the stored one, so a
                // case-only change such as "Anna" to "anna" is sent while unchanged text goes as
                // null. With no previous user it is always sent.
                val updated = Api.updateMe(
                    firstName = firstName,
                    lastName = lastName,
                    login = if (login != prev?.login) login else null,
                )
                // Runs only after updateMe returns, so a profile failure skips the password
                // change; if this call fails, the profile is already stored but the error message
                // still shows.
                if (password.isNotEmpty()) Api.updateMe(password = password)
                // The first call's result becomes the block's value; onSuccess does not use it.
                updated
            }
        }.onSuccess {
            setBusy(false); clearPassword(); setSaved("Сохранено"); Store.refresh()
        }.onFailure {
            setBusy(false); setErr((it as? ApiError)?.humanMessage ?: "Не получилось сохранить")
        }
    }
}
