/*
 * Tests the sign-up screen. A successful registration connects and shows the contacts list. A
 * taken login keeps the register button off until a free login is typed.
 */
package systems.quavovel.messenger

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import systems.quavovel.messenger.core.Api
import systems.quavovel.messenger.core.Store

class RegisterTest : AppTest() {
    @Test
    fun registeringConnectsTheSocketAndHoldsTheNewUser() {
        host.launch()
        host.tap("Зарегистрироваться")
        host.type("Имя", "Анна")
        host.type("Фамилия", "Петрова")
        host.type("Логин", "anna")
        host.type("Пароль", "secret1")
        host.tap("Зарегистрироваться")
        // Checked at once, with no until: the connection must already be up when the tap returns.
        assertTrue(Store.connected.value)
        assertEquals("anna", Store.me.value?.login)
        assertTrue(sees("Близкие"))
    }

    @Test
    fun aTakenLoginShowsTheServersHintAndKeepsRegisteringOff() {
        Peer(Api.SERVER, "boris")
        host.launch()
        host.tap("Зарегистрироваться")
        host.type("Имя", "Анна")
        host.type("Фамилия", "Петрова")
        host.type("Пароль", "secret1")
        // The login is typed last and in mixed case, so the taken-login hint comes from the login
        // check alone.
        host.type("Логин", "Boris")
        assertTrue(until { sees("Этот логин уже занят") })
        assertFalse(sees("[Зарегистрироваться]"))
        host.type("Логин", "anna")
        assertTrue(until { sees("Логин свободен") })
        assertTrue(sees("[Зарегистрироваться]"))
    }
}
