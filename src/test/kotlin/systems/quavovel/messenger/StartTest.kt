/*
 * Checks that a plain signed-out launch shows the Войти button and starts no MessengerService.
 */
package systems.quavovel.messenger

import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : AppTest() {
    @Test
    fun signedOutStartShowsTheLoginScreen() {
        host.launch()
        assertTrue(host.screen().toString(), "Войти" in host.screen())
        assertTrue(host.service == null)
    }
}
