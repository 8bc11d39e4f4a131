/*
 * Checks that notices close on OK or on their own after four seconds. It also checks that back
 * from each secondary screen returns to the contacts list, and back from the member picker returns
 * to the group chat.
 */
package systems.quavovel.messenger

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class NavigationTest : AppTest() {
    @Test
    fun noticesCloseWithOkOrAfterFourSecondsAndBackLeadsToTheList() {
        val anna = startAsAnna()
        contact("petr", "Пётр")
        waitFor("Пётр Иванов добавил вас в контакты")
        host.tap("OK")
        assertFalse(sees("добавил вас"))
        val vera = contact("vera", "Вера", "Козлова")
        waitFor("Вера Козлова добавил вас в контакты")
        // The 4 s run at the real pace.
        host.settle(2000, sleep = 50)
        // At 2000 ms the notice is still shown.
        assertTrue(sees("добавил вас"))
        host.settle(2500, sleep = 50)
        // At 4500 ms in total, past the 4 s, it is gone.
        assertFalse(sees("добавил вас"))

        host.tap("Добавить близкого")
        host.back()
        waitFor("Близкие")
        host.tap("Новая группа")
        host.back()
        waitFor("Близкие")
        vera.group("Семья", anna)
        waitFor("Семья")
        host.tap("Семья")
        host.tap("Ещё")
        host.tap("Добавить участников")
        host.back()
        waitFor("Сообщение")
        assertTrue(sees("Семья"))
        host.back()
        waitFor("Близкие")
    }
}
