/*
 * Renders a combined sign-in and registration form and calls the Api on a background dispatcher,
 * invoking onSignedIn only after the call succeeds. All form values live in remembered Compose
 * state inside LoginScreen. In registration mode, a LaunchedEffect keyed on the login text and the
 * mode checks whether the login is available, and the result feeds both the inline hint and the
 * submit gate. submit() guards against overlapping requests with the busy flag and maps failures
 * to a displayed message. BigField gives every input the same single-line outlined style.
 */
package systems.quavovel.messenger.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import systems.quavovel.messenger.core.Api
import systems.quavovel.messenger.core.ApiError

/**
 * Sign-in / sign-up.
 * Registration shows first/last name, login (with live availability check) and password.
 */
@Composable
fun LoginScreen(onSignedIn: () -> Unit) {
    var isRegister by remember { mutableStateOf(false) }
    var login by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var first by remember { mutableStateOf("") }
    var last by remember { mutableStateOf("") }
    var passwordVisible by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var loginFree by remember { mutableStateOf<Boolean?>(null) }
    var loginHint by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Debounced login availability check (registration mode only).
    LaunchedEffect(login, isRegister) {
        // Clearing first means a stale "free" tick or hint never outlives the text it was computed
        // for, including after a mode switch or when the login is shortened below 3 characters.
        loginFree = null; loginHint = null
        if (!isRegister || login.length < 3) return@LaunchedEffect
        delay(450)
        runCatching { withContext(Dispatchers.IO) { Api.checkLogin(login) } }
            .onSuccess { (free, msg) -> loginFree = free; loginHint = msg }
    }

    // loginFree != false lets null pass, so registration can be submitted while the check is
    // pending or after it failed, and is blocked only by an explicit "taken". For example, "abc"
    // with password "1234" enables sign-in, while "ab" never does.
    val canSubmit = login.trim().length >= 3 && password.length >= 4 &&
        (!isRegister || (first.isNotBlank() && last.isNotBlank() && loginFree != false))

    fun submit() {
        // Prevents a second request from starting before the first resolves, whatever the button's
        // enabled state.
        if (busy) return
        error = null; busy = true
        scope.launch {
            runCatching {
                // Values are trimmed here as well as in canSubmit, so surrounding spaces count
                // toward neither the length rule nor the request. The password alone is sent
                // untrimmed.
                withContext(Dispatchers.IO) {
                    if (isRegister) Api.register(login.trim(), password, first.trim(), last.trim())
                    else Api.login(login.trim(), password)
                }
            }.onSuccess { busy = false; onSignedIn() }
             .onFailure { busy = false; error = (it as? ApiError)?.humanMessage ?: "Не получилось войти" }
        }
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).imePadding()
            .padding(horizontal = 28.dp, vertical = 36.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(Modifier.height(20.dp))
        Avatar(null, "N", 7, Modifier.size(110.dp), 30.dp, 52.sp)
        Spacer(Modifier.height(20.dp))
        Text("Родные", style = MaterialTheme.typography.displaySmall)
        Spacer(Modifier.height(6.dp))
        Text(
            if (isRegister) "Заполните четыре поля — и всё" else "Введите логин и пароль",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyLarge
        )
        Spacer(Modifier.height(28.dp))

        // The name fields exist only in registration mode. Their values survive a switch back to
        // sign-in because the state is kept.
        if (isRegister) {
            BigField(first, { first = it }, "Имя")
            Spacer(Modifier.height(14.dp))
            BigField(last, { last = it }, "Фамилия")
            Spacer(Modifier.height(14.dp))
        }
        BigField(
            value = login,
            onValueChange = { login = it.filter { ch -> ch.isLetterOrDigit() || ch in "._-" } },
            label = "Логин",
            keyboardType = KeyboardType.Ascii,
            trailing = {
                if (isRegister && loginFree == true)
                    Icon(Icons.Default.Check, contentDescription = "Логин свободен", tint = green)
            }
        )
        // A hint from the server takes precedence over the "free" line and is always shown in the
        // error colour. The !! is needed because delegated state properties cannot be smart-cast
        // after the null check.
        if (isRegister && loginHint != null) {
            Text(loginHint!!, modifier = Modifier.fillMaxWidth().padding(start = 8.dp, top = 6.dp),
                color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
        } else if (isRegister && loginFree == true) {
            Text("Логин свободен", modifier = Modifier.fillMaxWidth().padding(start = 8.dp, top = 6.dp),
                color = green, style = MaterialTheme.typography.bodyMedium)
        }
        Spacer(Modifier.height(14.dp))
        BigField(
            value = password,
            onValueChange = { password = it },
            label = "Пароль",
            keyboardType = KeyboardType.Password,
            visualTransformation = if (passwordVisible) VisualTransformation.None else PasswordVisualTransformation(),
            imeAction = ImeAction.Done,
            trailing = {
                IconButton(onClick = { passwordVisible = !passwordVisible }) {
                    Icon(
                        if (passwordVisible) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                        contentDescription = if (passwordVisible) "Скрыть пароль" else "Показать пароль"
                    )
                }
            }
        )

        // error is set by submit() on failure and cleared when a new submit starts or the mode is
        // toggled.
        if (error != null) {
            Spacer(Modifier.height(16.dp))
            Text(error!!, color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyLarge)
        }

        Spacer(Modifier.height(28.dp))
        Button(
            onClick = { submit() },
            enabled = canSubmit && !busy,
            modifier = Modifier.fillMaxWidth().height(68.dp),
            colors = ButtonDefaults.buttonColors(containerColor = green)
        ) {
            if (busy) CircularProgressIndicator(color = Color.White, modifier = Modifier.size(26.dp), strokeWidth = 3.dp)
            else Text(if (isRegister) "Зарегистрироваться" else "Войти", fontSize = 21.sp)
        }
        Spacer(Modifier.height(14.dp))
        Text(if (isRegister) "Уже есть логин?" else "Ещё нет логина?",
            color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyLarge)
        // Toggling the mode keeps all typed values. Because isRegister is an effect key, the
        // availability check reruns for the current login when entering registration.
        TextButton(onClick = { isRegister = !isRegister; error = null }) {
            Text(if (isRegister) "Войти" else "Зарегистрироваться", fontSize = 19.sp, maxLines = 1)
        }
    }
}

@Composable
private fun BigField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    keyboardType: KeyboardType = KeyboardType.Text,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    imeAction: ImeAction = ImeAction.Next,
    trailing: (@Composable () -> Unit)? = null,
) {
    // Every field shares a fixed 72 dp height and single-line input. keyboardType only chooses the
    // keyboard and does not restrict characters, which is why the login relies on its own filter.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        singleLine = true,
        label = { Text(label, fontSize = 17.sp) },
        modifier = Modifier.fillMaxWidth().height(72.dp),
        textStyle = MaterialTheme.typography.bodyLarge.copy(fontSize = 20.sp),
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType, imeAction = imeAction),
        visualTransformation = visualTransformation,
        trailingIcon = trailing?.let { content -> @Composable { Box { content() } } },
    )
}
