/*
 * Signs in through the screen as a user would, typing into the fields labelled Логин and Пароль
 * and tapping Войти, with a Peer of login anna set up before each launch. One test checks the
 * server's refusal and then a good sign-in; the other checks that a token dropped by the server
 * brings the app back to the login screen.
 */
package systems.quavovel.messenger

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import systems.quavovel.messenger.core.Api
import systems.quavovel.messenger.core.Prefs
import systems.quavovel.messenger.core.Store

class SignInTest : AppTest() {
    private fun signIn(password: String) {
        host.type("Логин", "anna")
        host.type("Пароль", password)
        host.tap("Войти")
    }

    @Test
    fun wrongPasswordShowsTheServersMessageAndTheRightOneOpensTheContacts() {
        Peer(Api.SERVER, "anna", "Анна", "Петрова")
        host.launch()
        signIn("wrong1")
        assertTrue(until { sees("Неверный логин или пароль") })
        // A refused sign-in must leave no token stored.
        assertNull(Prefs.token)
        signIn("secret1")
        assertTrue(until { Store.connected.value })
        assertTrue(sees("Близкие"))
        assertTrue(host.service != null)
        assertEquals("Петрова", Store.me.value?.lastName)
    }

    @Test
    fun theSocketsAnswer401SignsOutToTheLoginScreen() {
        Peer(Api.SERVER, "anna")
        host.launch()
        signIn("secret1")
        assertTrue(until { Store.connected.value })
        // Signed out on another device with this token: the server drops it and closes the socket;
        // the app's reconnect gets 401.
        OkHttpClient().newCall(Request.Builder().url(Api.SERVER + "/api/auth/logout")
            .header("Authorization", "Bearer ${Prefs.token}").post("{}".toRequestBody()).build()).execute().close()
        // Once back at the login prompt, the app must also have cleared the user, the saved token
        // and the running service.
        assertTrue(until { sees("Введите логин и пароль") })
        assertNull(Store.me.value)
        assertNull(Prefs.token)
        assertNull(host.service)
    }
}
