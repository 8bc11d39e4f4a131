/*
 * Tests the profile tab: editing names, login and password, uploading and removing a photo,
 * deleting the account, and signing out. Each test registers Anna through a Peer, signs her in on
 * the login screen and opens the tab. Outcomes are checked on screen, in Store and through raw
 * HTTP status codes from the stub server.
 */
package systems.quavovel.messenger

import coil.Coil
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import systems.quavovel.messenger.core.Api
import systems.quavovel.messenger.core.Prefs
import systems.quavovel.messenger.core.Store

class ProfileTest : AppTest() {
    /**
     * A getter, so Api.SERVER is read on each use.
     */
    private val base get() = Api.SERVER

    /** Anna signs in through the login screen and opens the profile tab. */
    private fun openProfile() {
        // Creating the Peer registers anna on the server. It is never connected.
        Peer(base, "anna", "Анна", "Петрова")
        host.launch()
        host.type("Логин", "anna")
        host.type("Пароль", "secret1")
        host.tap("Войти")
        assertTrue(until { Store.connected.value })
        host.tap("Профиль")
    }

    /**
     * Returns only the HTTP status code, sending the token as a Bearer header when one is given.
     */
    private fun status(path: String, token: String? = null) = OkHttpClient().newCall(Request.Builder().url(base + path)
        .apply { token?.let { header("Authorization", "Bearer $it") } }.build()).execute().use { it.code }

    @Test
    fun namesLoginAndPasswordAreSavedAndShown() {
        // Registers boris so that his login is taken.
        Peer(base, "boris")
        openProfile()
        host.type("Имя", "Аня")
        host.type("Фамилия", "Смирнова")
        // Typed in upper case, the login must still be reported as taken.
        host.type("Логин", "BORIS")
        assertTrue(until { sees("Этот логин уже занят") })
        // The bracketed button text is absent while the login is taken. It appears once a free
        // login is typed.
        assertFalse(sees("[Сохранить]"))
        host.type("Логин", "anya")
        host.type("Новый пароль", "newpass1")
        assertTrue(until { sees("[Сохранить]") })
        host.tap("Сохранить")
        assertTrue(until { sees("Сохранено") && Store.me.value?.login == "anya" })
        assertEquals("Аня Смирнова", Store.me.value?.fullName)
        assertTrue(host.screen().contains("anya")) // the login for friends, from Store.me
        // Logging in with the new password shows the server saved both the login and the password.
        assertEquals("anya", Api.login("anya", "newpass1").login)
    }

    @Test
    fun aRefusedPasswordShowsTheServersMessageAndKeepsTheSavedNames() {
        openProfile()
        host.type("Имя", "Аня")
        host.type("Новый пароль", "abc")
        host.tap("Сохранить")
        // abc has three characters, one short of the required four.
        assertTrue(until { sees("Пароль должен быть не короче 4 символов") })
        assertFalse(sees("Сохранено"))
        // The field keeps the refused password, shown as three dots.
        assertTrue(host.screen().contains("«Новый пароль (если нужно поменять): •••»"))
        // The name change reached the server even though the password was refused.
        assertEquals("Аня", Api.me().firstName)
    }

    @Test
    fun aPickedPhotoIsUploadedAndShownThenRemoved() {
        openProfile()
        val photo = File.createTempFile("photo", ".png").apply { deleteOnExit() }
        // A 16 by 16 RGB image, written as PNG to a temporary file.
        ImageIO.write(BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "png", photo)
        host.tap("Сменить фото")
        host.pick(photo)
        assertTrue(until { sees("Фото обновлено") && Store.me.value?.avatar != null })
        val path = Store.me.value!!.avatar!!
        // The uploaded photo is served at its path.
        assertEquals(200, status(path))
        // Coil loaded it from the server in place of the initials.
        assertTrue(until { Coil.imageLoader(host.app).memoryCache!!.keys.any { it.key == Api.avatarUrl(path) } })
        // The initials from Анна Петрова no longer show once the photo does.
        assertFalse(sees("АП"))
        host.tap("Удалить фото")
        assertTrue(until { sees("Фото удалено") && Store.me.value?.avatar == null })
        // After removal, the same path answers 404.
        assertEquals(404, status(path))
        assertTrue(sees("АП"))
    }

    @Test
    fun deletingTheAccountAfterTheQuestionSignsOutAndStopsTheService() {
        openProfile()
        // The token is read before the deletion so that the 401 check below can use it.
        val token = Prefs.token
        host.tap("Удалить аккаунт")
        assertTrue(sees("Удалить аккаунт?"))
        host.tap("Удалить")
        assertTrue(until { sees("Введите логин и пароль") })
        assertNull(host.service)
        assertNull(Store.me.value)
        assertEquals(401, status("/api/me", token))
        assertEquals(true, Api.checkLogin("anna").first)
    }

    @Test
    fun signingOutEndsTheSessionAndStopsTheService() {
        openProfile()
        val token = Prefs.token
        host.tap("Выйти")
        assertTrue(until { sees("Введите логин и пароль") })
        assertNull(host.service)
        // Signing out also clears the stored token.
        assertNull(Prefs.token)
        assertEquals(401, status("/api/me", token))
    }
}
