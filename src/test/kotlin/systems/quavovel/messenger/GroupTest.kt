/*
 * Checks managing chats from the app's chat menu: creating a group, adding members, renaming,
 * changing the photo, leaving, and removing a direct contact. Results are read from Store and from
 * Petr's or Vera's socket, where chatUpdate pulls the next chat.updated payload. Earlier updates
 * must be drained first, so that each read matches the step just taken.
 */
package systems.quavovel.messenger

import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import systems.quavovel.messenger.core.Store

class GroupTest : AppTest() {
    /**
     * next discards events of other types, so a chat.updated that comes after this one is still
     * available to the next call.
     */
    private fun Peer.chatUpdate(): JSONObject = next("chat.updated").getJSONObject("chat")

    @Test
    fun aNewGroupOpensAndTakesMoreMembersFromItsChat() {
        startAsAnna()
        val petr = contact("petr", "Пётр")
        val vera = contact("vera", "Вера", "Козлова")
        waitFor("Вера Козлова")
        host.tap("Новая группа")
        host.type("Название группы", "Семья")
        host.tap("Пётр Иванов")
        host.tap("Создать группу")
        waitFor("Сообщение")
        val chat = petr.chatUpdate()
        assertEquals("Семья", chat.getString("title"))
        // single fails unless Store holds exactly one group chat, and its id must equal the one
        // Petr was told about.
        assertEquals(chat.getLong("chatId"), Store.chats.value.values.single { it.group }.chatId)

        host.tap("Ещё")
        host.tap("Добавить участников")
        waitFor("Добавить в группу")
        // Petr is already a member, so the add screen does not offer him.
        assertFalse(sees("Пётр Иванов"))
        host.tap("Вера Козлова")
        host.tap("Добавить")
        waitFor("Сообщение")
        // Vera's update lists Anna, Petr and herself.
        assertEquals(3, vera.chatUpdate().getJSONArray("members").length())
    }

    @Test
    fun aGroupIsRenamedGivenAPhotoAndLeft() {
        val anna = startAsAnna()
        val petr = contact("petr", "Пётр")
        val family = petr.group("Семья", anna)
        // Taking the creation's update here means the next chatUpdate returns the rename's.
        petr.chatUpdate()
        waitFor("Семья")
        host.tap("Семья")
        host.tap("Ещё")
        host.tap("Переименовать группу")
        host.type("Новое название", "Родня")
        host.tap("Сохранить")
        waitFor("Родня")
        assertEquals("Родня", petr.chatUpdate().getString("title"))

        host.tap("Ещё")
        host.tap("Сменить фото группы")
        host.pick(File("src/main/res/mipmap/ic_launcher.png"))
        // optString gives an empty string when there is no avatar. takeIf then yields null and the
        // check fails unless the path starts with /files/.
        assertNotNull(petr.chatUpdate().optString("avatar").takeIf { it.startsWith("/files/") })
        assertNotNull(Store.chats.value[family]?.avatar)

        // Back out of the chat while a rename is answered: no failure to report.
        val gate = hold("/api/groups/$family")
        host.tap("Ещё")
        host.tap("Переименовать группу")
        host.type("Новое название", "Наши")
        host.tap("Сохранить")
        host.back()
        // The gate opens only after the app has left the chat, so the rename's reply arrives with
        // the chat screen gone.
        gate.countDown()
        waitFor("Наши")
        // Nothing appears in Store.notice from the reply.
        assertNull(Store.notice.value)
        assertEquals("Наши", petr.chatUpdate().getString("title"))
        host.tap("Наши")

        host.tap("Ещё")
        host.tap("Выйти из группы")
        waitFor("Близкие")
        // The member array is mapped to ids. After Anna leaves, only Petr's id remains.
        assertEquals(listOf(petr.id), petr.chatUpdate().getJSONArray("members").let { m -> List(m.length()) { m.getJSONObject(it).getLong("id") } })
        // The settle runs with real sleeps so the group's tile has time to disappear before the
        // screen is checked.
        host.settle(500, sleep = 50)
        assertFalse(sees("Наши"))
    }

    @Test
    fun aDirectContactIsRemovedFromItsChat() {
        startAsAnna()
        val petr = contact("petr", "Пётр")
        // This takes the event from Petr's own add, so the read after the removal gets the
        // removal's event.
        petr.next("contacts.changed")
        waitFor("ПИ Пётр Иванов")
        host.tap("Пётр Иванов")
        host.tap("Ещё")
        host.tap("Удалить из близких")
        waitFor("Здесь пока никого нет")
        petr.next("contacts.changed")
        // Petr's people list is empty, so the removal applies on his side too.
        assertEquals(0, petr.call("GET", "/api/people").getJSONArray("people").length())
    }
}
