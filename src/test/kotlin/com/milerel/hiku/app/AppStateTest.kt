/*
 * Drives AppState through login, session restore at start, saved-account switching, message read
 * and hide, and language switching, with a BackendServer started before each test. The server's
 * address reaches the app through the hiku.backend system property. Two accounts exist before
 * every test. AppState keeps its session in the app_prefs preferences and in the static
 * ApiService.authToken, so both carry over between AppState instances. Work that finishes
 * asynchronously is awaited with until, which also runs the main looper.
 */
package com.milerel.hiku.app

import android.content.Context
import android.os.Looper
import com.milerel.hiku.app.network.ApiService
import com.milerel.hiku.stubs.BackendServer
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The account state the screens rest on, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AppStateTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = BackendServer()
    /**
     * This is a getter, so every read fetches the preferences again; the tests check the authToken
     * key that AppState writes there.
     */
    private val prefs get() = app.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)

    @Before fun setUp() {
        server.start()
        System.setProperty("hiku.backend", server.baseUrl)
        // ApiService.authToken is static, and clearing it keeps a session from an earlier test out
        // of this one.
        ApiService.authToken = null
        server.createAccount("ann@example.com", "secret1", nickname = "Ann")
        server.createAccount("bob@example.com", "secret2", nickname = "Bob")
    }

    @After fun tearDown() { server.stop(); System.clearProperty("hiku.backend") }

    /**
     * Polls done while advancing the main looper by 50 ms of virtual time per round, and sleeps 10
     * ms of real time so work on other threads can finish. t counts virtual time, so the default
     * 8000 allows 160 rounds. The last check is returned so the caller can assert it.
     */
    private fun until(limitMs: Long = 8_000, done: () -> Boolean): Boolean {
        var t = 0L
        while (t < limitMs && !done()) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); t += 50 }
        return done()
    }

    /**
     * Each call builds a new AppState over the same preferences, so two logins in a row leave both
     * accounts in savedAccounts.
     */
    private fun loggedIn(email: String, password: String) = AppState(app).also { st ->
        st.login(email, password) {}
        assertTrue(until { st.isLoggedIn && !st.loading })
    }

    @Test fun loginStoresTheSessionAndTheNextStartRestoresOrDropsIt() {
        // A stored token the server no longer takes is dropped at start.
        val stale = server.tokenFor("ann@example.com").also { server.expire(it) }
        prefs.edit().putString("authToken", stale).commit()
        // Building AppState while a token is stored starts a restore. The server refuses the
        // expired token, so the token is removed from the preferences and from ApiService.
        val dropped = AppState(app)
        assertTrue(until { prefs.getString("authToken", null) == null })
        assertNull(ApiService.authToken)
        assertFalse(dropped.isLoggedIn)
        assertNull(dropped.authToken)

        val wrong = AppState(app)
        wrong.login("ann@example.com", "nope") {}
        assertTrue(until { wrong.authError != null })
        // A refusal from the server shows as the app's own message for it.
        assertEquals(t("invalid_credentials"), wrong.authError)
        assertFalse(wrong.isLoggedIn)

        val st = loggedIn("ann@example.com", "secret1")
        assertEquals("Ann", st.userName)
        val token = prefs.getString("authToken", null)!!
        // A second AppState reads the token the login stored and loads the profile without logging
        // in again.
        val next = AppState(app)
        assertTrue(until { next.userProfile != null })
        assertEquals("ann@example.com", next.userEmail)
        assertEquals(token, ApiService.authToken)

        st.logout()
        assertFalse(st.isLoggedIn)
    }

    @Test fun savedAccountsSwitchAndRemove() {
        loggedIn("ann@example.com", "secret1")
        val st = loggedIn("bob@example.com", "secret2")
        assertEquals(setOf("ann@example.com", "bob@example.com"), st.savedAccounts.map { it.email }.toSet())
        val ann = st.savedAccounts.first { it.email == "ann@example.com" }
        var done = false
        st.switchAccount(ann, onNeedLogin = {}, onDone = { done = true })
        assertTrue(until { done })
        assertEquals("ann@example.com", st.userEmail)
        st.removeSavedAccount(st.savedAccounts.first { it.email == "bob@example.com" })
        assertEquals(listOf("ann@example.com"), st.savedAccounts.map { it.email })
        var needLogin = false
        // This account was never logged in on this device, so switchAccount calls onNeedLogin;
        // needLogin is checked straight away, without until.
        st.switchAccount(AppState.SavedAccount(99, "x@example.com", "X"), onNeedLogin = { needLogin = true }, onDone = {})
        assertTrue(needLogin)
    }

    @Test fun messagesReadAndHiddenKeepTheUnreadCount() {
        val user = server.users.first { it.email == "ann@example.com" }
        server.postMessage(user.id, "One", "1"); server.postMessage(user.id, "Two", "2")
        val st = loggedIn("ann@example.com", "secret1")
        assertTrue(until { st.messages.count { it.title in setOf("One", "Two") } == 2 })
        val unread = st.unreadMessageCount
        val one = st.messages.first { it.title == "One" }
        // unreadMessageCount drops at once, without waiting for the server.
        st.markMessageRead(one.id)
        assertEquals(unread - 1, st.unreadMessageCount)
        // Opened again, a read message leaves the count as it is.
        st.markMessageRead(one.id)
        assertEquals(unread - 1, st.unreadMessageCount)
        // hideMessage goes to the server and localHideMessage removes the message from the local
        // list; the last assertion checks the local list without waiting.
        st.hideMessage(one.id)
        st.localHideMessage(one.id)
        // Polls the server's own message list until the hide request has been applied.
        assertTrue(until { kotlinx.coroutines.runBlocking { ApiService.fetchMessages() }.none { it.id == one.id } })
        assertTrue(st.messages.none { it.id == one.id })
    }

    @Test fun theLanguageSwitchChangesWhatTShows() {
        val st = AppState(app)
        // Setting language changes the strings that the top-level t returns, so t needs no
        // AppState or context.
        st.language = "zh"
        assertEquals("关于", t("about"))
        st.language = "zh-TW"
        assertEquals("關於", t("about"))
        st.language = "en"
        assertEquals("About", t("about"))
    }
}
