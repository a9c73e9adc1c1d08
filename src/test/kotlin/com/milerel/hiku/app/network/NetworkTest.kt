/*
 * Calls ApiService directly against a BackendServer started for each test, covering login errors,
 * an expired token, message parsing and a firmware download with a checksum check. The base URL
 * goes in through the hiku.backend system property and ApiService.authToken is cleared first,
 * because both outlive a single test. Test bodies run inside runBlocking because the ApiService
 * calls are suspending.
 */
package com.milerel.hiku.app.network

import com.milerel.hiku.stubs.BackendServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The request rules the jobs rest on, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class NetworkTest {
    private val server = BackendServer()

    @Before fun setUp() {
        server.start()
        System.setProperty("hiku.backend", server.baseUrl)
        ApiService.authToken = null
    }

    @After fun tearDown() {
        server.stop()
        System.clearProperty("hiku.backend")
    }

    @Test fun loginAndItsErrors(): Unit = runBlocking {
        server.createAccount("ann@example.com", "secret1", nickname = "Ann")
        val auth = ApiService.login("ann@example.com", "secret1")
        assertEquals("Ann", auth.user.nickname)
        // Exactly two dots give the three-part shape of a JSON Web Token.
        assertTrue(auth.token.count { it == '.' } == 2)

        // A wrong password raises ServerError carrying the server's message, while an unknown
        // email raises UserNotFoundException instead.
        val wrong = assertThrows(ApiError.ServerError::class.java) { runBlocking { ApiService.login("ann@example.com", "nope") } }
        assertEquals("Invalid email or password", wrong.message)
        assertThrows(UserNotFoundException::class.java) { runBlocking { ApiService.login("bob@example.com", "x") } }
    }

    @Test fun anExpiredTokenEndsTheSession(): Unit = runBlocking {
        server.createAccount("ann@example.com", "secret1")
        val token = server.tokenFor("ann@example.com")
        ApiService.setAuthToken(token)
        assertEquals("ann@example.com", ApiService.getProfile().email)
        server.expire(token)
        // Once the server rejects the token, getProfile throws Unauthorized and ApiService drops
        // the stored token.
        assertThrows(ApiError.Unauthorized::class.java) { runBlocking { ApiService.getProfile() } }
        assertNull(ApiService.authToken)
    }

    @Test fun messagesParseWithAbsentFieldsAndCountUnread(): Unit = runBlocking {
        val user = server.createAccount("ann@example.com", "secret1")
        ApiService.setAuthToken(server.tokenFor("ann@example.com"))
        val a = server.postMessage(user.id, "Hello", "Body").getInt("id")
        // body_json holds an en text and an empty zh text, and the parsed bodyJson keeps only en.
        server.postMessage(user.id, "Second", "Two", extra = mapOf("body_json" to "{\"en\":\"Two\",\"zh\":\"\"}"))
        val list = ApiService.fetchMessages()
        val first = list.first { it.id == a }
        assertFalse(first.read)
        assertNull(first.titleEn)
        assertTrue(first.bodyJson.isEmpty())
        assertEquals(mapOf("en" to "Two"), list.first { it.id != a }.bodyJson)

        assertEquals(1, ApiService.markMessageRead(a))
        ApiService.hideMessage(a)
        // After the hide, only the second message is left in the fetched list.
        assertEquals(listOf("Second"), ApiService.fetchMessages().map { it.title })
    }

    @Test fun aFirmwareWhoseChecksumDiffersIsRefused(): Unit = runBlocking {
        server.createAccount("ann@example.com", "secret1")
        ApiService.setAuthToken(server.tokenFor("ann@example.com"))
        val image = ByteArray(4096) { it.toByte() }
        val published = server.addFirmware("26.2.0", image)
        val info = ApiService.getLatestFirmware()!!
        assertEquals("26.2.0", info.version)
        var progress = 0.0
        // The progress callback ends at exactly 1.0 once the whole file has arrived.
        assertTrue(image.contentEquals(ApiService.downloadFirmware(info.download_url, info.file_size, info.checksum) { progress = it }))
        assertEquals(1.0, progress, 0.0)

        // Zero bytes of the same length keep file_size matching, so only the checksum comparison
        // can refuse this download.
        server.files[published.getString("download_url")] = ByteArray(4096)
        val e = assertThrows(Exception::class.java) {
            runBlocking { ApiService.downloadFirmware(info.download_url, info.file_size, info.checksum) {} }
        }
        assertEquals("Firmware checksum mismatch", e.message)
    }
}
