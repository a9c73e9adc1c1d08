package com.milerel.hiku.app.ui

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import cn.jpush.android.api.NotificationMessage
import com.milerel.hiku.app.JPushReceiver
import com.milerel.hiku.app.MainActivity
import com.milerel.hiku.app.t
import com.milerel.hiku.app.ui.screens.WhatsNewProvider
import com.milerel.hiku.stubs.AppHost
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URL
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Settings, account, account deletion, messages, feedback and push, driven from MainActivity with the backend
 * stand-in; one class a job. A second launch in the same JVM finds the app's objects (PopupGate, ApiService's
 * token) left by the first, so each class holds one test.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
abstract class SettingsMessagesHost {
    protected val host = AppHost()
    protected val user get() = host.server.users.first { it.email == "demo@example.com" }

    @Before fun setUp() {
        host.start()
        // Infinite animations (the help page's loading bar) would keep the main looper busy.
        android.provider.Settings.Global.putFloat(host.app.contentResolver, android.provider.Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        // What's New was seen earlier on this phone.
        host.app.getSharedPreferences("whatsnew_prefs", Context.MODE_PRIVATE).edit()
            .putString("last_shown_version", WhatsNewProvider.currentVersion()).commit()
    }
    @After fun tearDown() = host.stop()

    /** Waits up to ms of real time (background requests need real time) while simulated time runs on. */
    protected fun eventually(ms: Long = 10_000, done: () -> Boolean) {
        if (!waits(ms, done)) fail("never held; the screen shows ${host.texts()}")
    }

    protected fun waits(ms: Long = 10_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) { host.frame(); if (done()) return true; host.idle(100); Thread.sleep(20) }
        host.frame()
        return done()
    }

    protected fun shows(text: String) = waits { host.texts().any { it.contains(text) } }

    /** Asserts that the text shows (naming what the screen shows instead). */
    protected fun see(text: String) { if (!shows(text)) fail("\"$text\" not in ${host.texts()}") }

    /** Asserts that no text of the screen is the text any more. */
    protected fun gone(text: String) { if (!waits { text !in host.texts() }) fail("\"$text\" still in ${host.texts()}") }

    protected fun home() {
        if (!waits(20_000) { host.texts().contains(t("my_devices")) }) fail("no home: ${host.texts()}")
    }

    /** Launches the app with the stored login and opens the settings sheet from the gear of the top bar. */
    protected fun openSettings(): Activity = with(host) {
        val activity = launch(MainActivity::class.java).get()
        home()
        // The top bar's icon buttons left to right: map, groups, bell, gear, plus.
        clickables().filter { it.texts().isEmpty() && it.boundsInWindow.top < 200f }.sortedBy { it.boundsInWindow.left }[3].click()
        see(t("device_management"))
        activity
    }

    protected fun clickLast(text: String) = with(host) {
        var n: SemanticsNode? = nodes().last { node -> node.texts().any { it == text } }
        while (n != null && SemanticsActions.OnClick !in n.config) n = n.parent
        n!!.click()
    }

    /** The nearest clickable node holding the text. */
    protected fun clickableOf(text: String): SemanticsNode = with(host) {
        var n: SemanticsNode? = nodes().first { node -> node.texts().any { it == text } }
        while (n != null && SemanticsActions.OnClick !in n.config) n = n.parent
        n!!
    }

    /** The clickable nodes without texts, in tree order (icon buttons, plain buttons, the agreement tick). */
    protected fun textless() = with(host) { clickables().filter { it.texts().isEmpty() } }

    /** The account settings' delete entry, its warning, then the agreement tick and the confirm button (the last two plain clickables of the page). */
    protected fun startAccountDeletion() = with(host) {
        openSettings()
        clickLast("demo")
        click(t("delete_account"))
        see(t("delete_account_warning_title"))
        textless().let { it[it.size - 2] }.click()
        textless().last().click()
    }

    /** Types into the field counted from the end of the screen's text fields (1 = the last). */
    protected fun typeFromEnd(n: Int, value: String) = with(host) {
        type(nodes().count { SemanticsActions.SetText in it.config } - n, value)
    }

    /** The address loaded by the web page shown in any window, or null. */
    protected fun shownWebPage(): String? {
        val wmg = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        @Suppress("UNCHECKED_CAST")
        val names = wmg.javaClass.getMethod("getViewRootNames").invoke(wmg) as Array<String>
        fun find(v: android.view.View): android.webkit.WebView? = v as? android.webkit.WebView
            ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return names.map { wmg.javaClass.getMethod("getRootView", String::class.java).invoke(wmg, it) as android.view.View }
            .filter { it.isAttachedToWindow }.firstNotNullOfOrNull { find(it) }?.let { shadowOf(it).lastLoadedUrl }
    }

    protected fun api(token: String, method: String, path: String, body: JSONObject? = null) = host.api(token, method, path, body)

    /** A PNG the system's picker hands out under a content uri. */
    protected fun pickableImage(name: String): Uri {
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val uri = Uri.parse("content://media/external/images/media/$name")
        shadowOf(host.app.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(png) }
        return uri
    }

    /** Answers the picker the app started, as the system does when the user picks the image. */
    protected fun deliverPick(activity: Activity, uri: Uri) {
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        host.idle(1000)
    }

    /** Launches the app with the stored login and opens the messages sheet from the bell of the top bar. */
    protected fun openMessages() = with(host) {
        val controller = launch(MainActivity::class.java)
        home()
        clickables().filter { it.texts().isEmpty() && it.boundsInWindow.top < 200f }.sortedBy { it.boundsInWindow.left }[2].click()
        see("Messages")
        controller
    }

    protected fun unreadOnServer(token: String) = api(token, "GET", "/api/messages").second.getJSONObject("data").getInt("unread_count")

    protected fun messageTitlesOnServer(token: String) = api(token, "GET", "/api/messages").second.getJSONObject("data")
        .getJSONArray("messages").let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("title") } }
}

class SettingsTest : SettingsMessagesHost() {
    @Test fun settingsLanguageAppearanceIconLoginDevicesHelpCacheAndLogout(): Unit = with(host) {
        val token = storeLogin()
        // The account is logged in on another phone too.
        val otherPhone = server.tokenFor("demo@example.com")
        api(otherPhone, "POST", "/api/auth/device-info", JSONObject().put("device_model", "Pixel 9").put("device_name", "Pixel 9"))
        val junk = File(app.cacheDir, "junk.bin").apply { writeBytes(ByteArray(300 * 1024)) }
        openSettings()

        // Language: the screen turns Chinese and the account's language follows; back to English.
        click("简体中文")
        see("设备管理")
        eventually { user.lang == "zh" }
        click("English")
        see("Device Management")
        eventually { user.lang == "en" }

        // Appearance is kept for the next start.
        click("Dark")
        val prefs = app.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        assertEquals("DARK", prefs.getString("appearanceMode", null))

        // Icon colour: the white launcher alias replaces the colour one.
        click("White")
        val pm = app.packageManager
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(ComponentName(app, "com.milerel.hiku.app.MainActivityWhite")))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(ComponentName(app, "com.milerel.hiku.app.MainActivityColor")))

        // Logged-in devices: this phone and the other; the other removed is signed out on the server.
        click(t("device_management"))
        see("Pixel 9 (Pixel 9)")
        see("${android.os.Build.MODEL} (${android.os.Build.MODEL})")
        clickLast("Pixel 9 (Pixel 9)")
        gone("Pixel 9 (Pixel 9)")
        assertEquals(401, api(otherPhone, "GET", "/api/auth/profile").first)
        assertEquals(200, api(token, "GET", "/api/auth/profile").first)
        clickLast("Close sheet")
        idle(1000)

        // Help and about.
        click(t("help"))
        eventually { shownWebPage() == "https://app.example/help.html" }
        // The page's only button closes it.
        clickables().last().click()
        eventually { shownWebPage() == null }
        click(t("about"))
        see(t("current_version"))
        click(t("ok"))

        // Clear cache: the size shown, then the files gone.
        see("300 KB")
        click(t("clear_cache"))
        click(t("clear"))
        assertFalse(junk.exists())
        see("0 KB")

        // Log out: the split dialog's action ends the session on the phone.
        click("Log out")
        clickLast("Log out")
        see(t("log_in"))
        assertEquals(null, prefs.getString("authToken", null))
    }
}

class AccountSettingsTest : SettingsMessagesHost() {
    @Test fun accountSettingsNicknamePasswordAvatarAndRestore(): Unit = with(host) {
        storeLogin()
        // A deletion asked for earlier is still pending.
        user.deletedAt = System.currentTimeMillis()
        val activity = openSettings()
        clickLast("demo")
        see(t("nickname"))

        click(t("nickname"))
        typeFromEnd(1, "Rider")
        click(t("saved"))
        eventually { user.nickname == "Rider" }
        see("Rider")

        // The change-password row (an icon only) under the nickname: a wrong current password is refused.
        clickables().let { c -> c[c.indexOfFirst { it.id == clickableOf(t("nickname")).id } + 1] }.click()
        see(t("change_password"))
        typeFromEnd(2, "wrong-pass")
        typeFromEnd(1, "newpass1")
        click(t("ok"))
        // The server's own message.
        see("Old password is incorrect")
        assertEquals("hiku1234", user.password)
        typeFromEnd(2, "hiku1234")
        click(t("ok"))
        eventually { user.password == "newpass1" }
        gone(t("change_password"))

        // Avatar: the picked image is uploaded as the account's avatar.
        val image = pickableImage("41")
        click("Avatar")
        deliverPick(activity, image)
        eventually { user.avatarUrl != null }
        assertTrue(server.files[URL(user.avatarUrl).path]!!.isNotEmpty())

        // Restore the account pending deletion.
        click("Restore account")
        eventually { user.deletedAt == null }
        see(t("delete_account"))
    }
}

class DeleteAccountTest : SettingsMessagesHost() {
    @Test fun deleteAccountWithEmailCodeLeavesItPendingDeletion(): Unit = with(host) {
        storeLogin()
        startAccountDeletion()
        see("d***@example.com")
        click("d***@example.com")
        eventually { server.lastCode("demo@example.com") != null }
        see(t("verification_code_sent_to"))
        typeFromEnd(1, server.lastCode("demo@example.com")!!)
        textless().last().click()
        see(t("deletion_submitted"))
        assertNotNull(user.deletedAt)
        // Done: back in the account settings, the account shows as pending deletion.
        textless().last().click()
        see("Restore account")
        gone(t("delete_account"))
        // The days left, as the server counts them.
        eventually { "30" in texts() }
    }
}

class FeedbackTest : SettingsMessagesHost() {
    @Test fun feedbackSubmittedWithImageThenOpenedAndReplied(): Unit = with(host) {
        val token = storeLogin()
        val activity = openSettings()
        click(t("feedback"))
        click("+")
        typeFromEnd(2, "The brake light stays on")
        val image = pickableImage("52")
        click("+ Image")
        deliverPick(activity, image)
        click(t("submit"))
        eventually { api(token, "GET", "/api/feedback").second.getJSONArray("data").length() == 1 }
        val sent = api(token, "GET", "/api/feedback").second.getJSONArray("data").getJSONObject(0)
        assertEquals("The brake light stays on", sent.getString("content"))
        assertEquals("demo@example.com", sent.getString("contact"))
        val imageUrl = sent.getJSONArray("images").getString(0)
        assertTrue(server.files[URL(imageUrl).path]!!.isNotEmpty())

        // The list shows it; opened, a reply goes to its thread.
        see("The brake light stays on")
        click("The brake light stays on")
        see(t("reply_placeholder"))
        typeFromEnd(1, "It happens after a fall")
        clickLast(t("submit"))
        eventually { api(token, "GET", "/api/feedback/${sent.getInt("id")}").second.getJSONObject("data").getJSONArray("replies").length() == 1 }
        see("It happens after a fall")
    }
}

class DeleteAccountByReauthTest : SettingsMessagesHost() {
    @Test fun deleteAGoogleAccountByReauthenticationLeavesItPendingDeletion(): Unit = with(host) {
        storeLogin()
        // An account signed in with Google only: no password, no code to mail.
        user.password = null
        user.authMethods.apply { clear(); add("google") }
        startAccountDeletion()
        clickLast("demo@example.com")
        see(t("reauth_title"))
        textless().last().click()
        see(t("deletion_submitted"))
        assertNotNull(user.deletedAt)
        assertEquals(null, server.lastCode("demo@example.com"))
    }
}

class MessagesTest : SettingsMessagesHost() {
    @Test fun messagesListOpenFeedbackMessageAndSwipeToHideWithUndo(): Unit = with(host) {
        val token = storeLogin()
        // The user's feedback gets an admin reply, which posts a feedback message; and a plain message.
        val feedbackId = api(token, "POST", "/api/feedback", JSONObject().put("content", "Light flickers at night")).second.getJSONObject("data").getInt("id")
        server.createAccount("admin@example.com", "admin123", admin = true)
        api(server.tokenFor("admin@example.com"), "POST", "/api/feedback/$feedbackId/reply", JSONObject().put("content", "Try firmware 2.1"))
        server.postMessage(user.id, "Welcome", "Thanks for riding with us")
        openMessages()
        see("Welcome")
        see("Feedback reply")
        assertTrue(texts().contains("2"))

        // Opening a message shows it and marks it read on the server.
        click("Welcome")
        see("Thanks for riding with us")
        eventually { unreadOnServer(token) == 1 }
        click(t("ok"))
        // A feedback message opens its feedback thread.
        click("Feedback reply")
        see("Light flickers at night")
        see("Try firmware 2.1")
        eventually { unreadOnServer(token) == 0 }
        clickLast("Close sheet")
        idle(1000)

        // Swiped away, the message goes with an undo; undone, it is back.
        drag(nodes().first { it.texts().contains("Welcome") }, dx = -500f)
        gone("Welcome")
        click(t("undo"))
        see("Welcome")
        assertEquals(listOf("Welcome", "Feedback reply"), messageTitlesOnServer(token))
        // Without undo it is hidden on the server once the undo window has passed.
        drag(nodes().first { it.texts().contains("Welcome") }, dx = -500f)
        gone("Welcome")
        eventually { messageTitlesOnServer(token) == listOf("Feedback reply") }
    }
}

class PushTest : SettingsMessagesHost() {
    @Test fun pushTokenReportedAndNotificationShowsBannerAndOpensMessage(): Unit = with(host) {
        storeLogin()
        val receiver = JPushReceiver()
        // JPush registers before the stored login is checked; the token goes to the server once logged in.
        receiver.onRegister(app, "1a0018970af0b2c4d51")
        val controller = launch(MainActivity::class.java)
        home()
        eventually { "1a0018970af0b2c4d51" in user.pushTokens }

        // A notification arriving in the foreground shows the banner; tapped, it opens the message.
        val firmware = server.postMessage(user.id, "Firmware 2.1 is out", "Update your light for the new modes", "firmware")
        receiver.onNotifyMessageArrived(app, NotificationMessage("Firmware 2.1 is out", "Update your light for the new modes",
            JSONObject().put("messageId", firmware.getInt("id")).put("type", "firmware").toString()))
        see("Firmware 2.1 is out")
        click("Firmware 2.1 is out")
        see("Messages")
        see("Update your light for the new modes")
        val token = server.tokenFor("demo@example.com")
        eventually { unreadOnServer(token) == 0 }
        click(t("ok"))
        clickLast("Close sheet")
        idle(1000)

        // A tapped system notification brings the app up with the message to open.
        val invite = server.postMessage(user.id, "Sunday ride", "Join the group ride at nine")
        receiver.onNotifyMessageOpened(app, NotificationMessage("Sunday ride", "Join the group ride at nine",
            JSONObject().put("messageId", invite.getInt("id")).toString()))
        val intent = shadowOf(app).nextStartedActivity
        assertTrue(intent.getBooleanExtra("openMessages", false))
        controller.newIntent(intent)
        see("Join the group ride at nine")
        eventually { unreadOnServer(token) == 0 }
        // Shown in the message's own dialog (not a banner).
        click(t("ok"))
        gone("Join the group ride at nine")
    }
}
