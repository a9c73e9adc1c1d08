package com.milerel.hiku.app.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.hardware.biometrics.BiometricManager
import android.os.Bundle
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Status
import com.milerel.hiku.app.MainActivity
import com.milerel.hiku.app.ble.BleService
import com.milerel.hiku.app.ui.screens.WhatsNewProvider
import com.milerel.hiku.app.WeChatManager
import com.milerel.hiku.app.t
import com.milerel.hiku.app.wxapi.WXEntryActivity
import com.milerel.hiku.stubs.AppHost
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import java.util.Base64
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

/** Login, register, forgot password, Google/WeChat/biometric sign-in and saved accounts, from a logged-out start. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class LoginAccountsTestBase {
    protected val host = AppHost()

    @Before fun setUp() {
        host.start()
        // What's New was seen earlier on this phone; animations are off on it.
        host.app.getSharedPreferences("whatsnew_prefs", Context.MODE_PRIVATE).edit()
            .putString("last_shown_version", WhatsNewProvider.currentVersion()).commit()
        android.provider.Settings.Global.putFloat(host.app.contentResolver, android.provider.Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
    }
    @After fun tearDown() {
        // The activities end with the test, so the next one sees only its own screen; BleService outlives the test.
        launched.forEach { runCatching { it.pause().stop().destroy() } }
        BleService.disconnect(); host.stop()
    }

    protected val launched = mutableListOf<org.robolectric.android.controller.ActivityController<MainActivity>>()
    protected fun launchMain(): MainActivity = host.launch(MainActivity::class.java).also { launched += it }.get()

    protected fun until(ms: Long = 10_000, done: () -> Boolean) {
        var left = ms
        while (!done() && left > 0) { Thread.sleep(20); host.idle(200); left -= 200 }
        assertTrue(done())
    }

    protected fun clickableOf(n: SemanticsNode) = generateSequence(n) { it.parent }.firstOrNull { SemanticsActions.OnClick in it.config }

    /** Clicks the first (or last) node showing the text that has a clickable ancestor (titles repeat button texts). */
    protected fun tap(text: String, last: Boolean = false) = with(host) {
        val all = nodes().filter { n -> n.texts().contains(text) }.mapNotNull { clickableOf(it) }
        val n = (if (last) all.lastOrNull() else all.firstOrNull()) ?: error("no clickable \"$text\" in ${texts()}")
        n.click()
    }

    protected fun dump(tag: String) = println("== $tag " + host.texts())

    /** waitFor that prints the screen when the text does not show. */
    protected fun sees(text: String, ms: Long = 15_000): Boolean =
        // The server answers in real time: a short sleep a step gives it time on a busy machine.
        runCatching { host.until(ms) { Thread.sleep(20); host.texts().any { it.contains(text) } } }.isSuccess.also { if (!it) dump("missing \"$text\"") }

    /** Starts logged out (nothing stored on the phone) and waits for the login screen. */
    protected fun launchLoggedOut(): MainActivity {
        val activity = launchMain()
        assertTrue(sees(t("forgot_password"), 15_000))
        return activity
    }

    /** Types into the login screen's two fields and taps Log In (the first time, agrees to the privacy terms). */
    protected fun logIn(email: String, password: String) {
        host.type(0, email)
        host.type(1, password)
        tap(t("log_in"), last = true)
        agree()
    }

    protected fun agree() { if (host.texts().contains(t("ok"))) tap(t("ok"), last = true) }

    /** The home header's icon buttons end with map, groups, messages, settings, add. */
    protected fun openSettings() = with(host) {
        frame()
        clickables().filter { it.texts().isEmpty() && it.boundsInWindow.top < 200f }.sortedBy { it.boundsInWindow.left }.takeLast(2).first().click()
    }

    // Home after a login holds the account's device from the server (its card does not lay out in this host
    // after a login yet: the pager page stays zero-sized).
    protected fun homeHolds(activity: MainActivity, device: String) {
        assertTrue(sees(t("my_devices")))
        val state = stateOf(activity)
        until { state.devices.any { it.name == device } }
    }

    protected fun stateOf(activity: MainActivity) = androidx.lifecycle.ViewModelProvider(activity)[com.milerel.hiku.app.AppState::class.java]

    protected companion object {
        /** The signing certificate of the WeChat app, as the WeChat SDK checks it (WXApiImplComm). */
        const val WECHAT_CERT =
        "308202eb30820254a00302010202044d36f7a4300d06092a864886f70d01010505003081b9310b300906035504061302" +
        "383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355" +
        "040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564" +
        "313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f" +
        "706d656e742043656e7465723110300e0603550403130754656e63656e74301e170d3131303131393134333933325a17" +
        "0d3431303131313134333933325a3081b9310b300906035504061302383631123010060355040813094775616e67646f" +
        "6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f" +
        "6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e742047" +
        "75616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e06035504" +
        "03130754656e63656e7430819f300d06092a864886f70d010101050003818d0030818902818100c05f34b231b083fb13" +
        "23670bfbe7bdab40c0c0a6efc87ef2072a1ff0d60cc67c8edb0d0847f210bea6cbfaa241be70c86daf56be08b723c859" +
        "e52428a064555d80db448cdcacc1aea2501eba06f8bad12a4fa49d85cacd7abeb68945a5cb5e061629b52e3254c37355" +
        "0ee4e40cb7c8ae6f7a8151ccd8df582d446f39ae0c5e930203010001300d06092a864886f70d0101050500038181009c" +
        "8d9d7f2f908c42081b4c764c377109a8b2c70582422125ce545842d5f520aea69550b6bd8bfd94e987b75a3077eb04ad" +
        "341f481aac266e89d3864456e69fba13df018acdc168b9a19dfd7ad9d9cc6f6ace57c746515f71234df3a053e33ba93e" +
        "ce5cd0fc15f3e389a3f365588a9fcb439e069d3629cd7732a13fff7b891499"
    }
}

class LoginFromLoggedOutStartTest : LoginAccountsTestBase() {
    @Test fun loginFromLoggedOutStart() {
        host.server.createAccount("rider@mail.test", "secret1")
        host.addLight(host.server.tokenFor("rider@mail.test"), name = "Rider Light")
        val activity = launchLoggedOut()

        logIn("rider@mail.test", "wrong-pass")
        // The server's refusal shows as the app's message for it.
        assertTrue(sees(t("invalid_credentials")))
        assertFalse(host.texts().contains("Rider Light"))

        logIn("rider@mail.test", "secret1")
        homeHolds(activity, "Rider Light")
    }
}

class RegisterWithEmailCodeTest : LoginAccountsTestBase() {
    @Test fun registerWithEmailCode() {
        val state = stateOf(launchLoggedOut())
        tap(t("create_account"))
        host.type(0, "new@mail.test")
        tap(t("send_code"))
        until { host.server.lastCode("new@mail.test") != null }
        val code = host.server.lastCode("new@mail.test")!!
        assertTrue(sees(t("verify")))
        // The code field takes focus 100 ms after the step shows (as a keyboard opens before typing);
        // typing before that focus breaks the host's text layout.
        host.idle(500); host.frame()

        host.type(0, if (code == "000000") "111111" else "000000")
        // The button takes taps once no request of the app is running.
        until { !state.isLoading }
        tap(t("verify"))
        assertTrue(sees("Invalid verification code"))

        host.type(0, code)
        until { !state.isLoading }
        tap(t("verify"))
        assertTrue(sees(t("choose_a_nickname_and_password")))
        host.type(0, "Newbie")
        host.type(1, "newpass1")
        tap(t("create_account"), last = true)
        assertTrue(sees("Joining Hiku..."))
        assertTrue(sees(t("my_devices"), 15_000))
        val user = host.server.users.single { it.email == "new@mail.test" }
        assertEquals("Newbie", user.nickname)
        assertEquals("newpass1", user.password)

        // Logged out: the login screen, not the register steps.
        openSettings()
        tap("Log out")
        tap("Log out", last = true)
        assertTrue(sees(t("forgot_password")))
    }
}

class ForgotPasswordThenLoginTest : LoginAccountsTestBase() {
    @Test fun forgotPasswordThenLogin() {
        host.server.createAccount("forgot@mail.test", "oldpass1")
        host.addLight(host.server.tokenFor("forgot@mail.test"), name = "Forgot Light")
        val activity = launchLoggedOut()
        tap(t("forgot_password"))
        assertTrue(sees("Reset password"))
        // The login screen's two fields come first; the sheet's field is the third.
        host.type(2, "forgot@mail.test")
        tap(t("send_code"))
        until { host.server.lastCode("forgot@mail.test") != null }
        assertTrue(sees(t("verification_code_sent_to")))
        host.type(2, host.server.lastCode("forgot@mail.test")!!)
        tap(t("verify"))
        until { with(host) { nodes().none { it.texts().contains(t("verify")) } } }
        host.type(2, "newpass1")
        tap(t("done"))
        until { !host.texts().contains("Reset password") }
        assertEquals("newpass1", host.server.users.single { it.email == "forgot@mail.test" }.password)

        logIn("forgot@mail.test", "newpass1")
        homeHolds(activity, "Forgot Light")
    }
}

class GoogleSignInTest : LoginAccountsTestBase() {
    @Test fun googleSignIn() {
        val activity = launchLoggedOut()
        tap(t("google_account"))
        agree()
        host.idle()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertNotNull(request)
        // Google's side answers with the signed-in account; its id token names the account's email.
        val payload = Base64.getUrlEncoder().withoutPadding()
            .encodeToString(JSONObject().put("email", "gina@gmail.test").toString().toByteArray())
        val idToken = "eyJhbGciOiJSUzI1NiJ9.$payload.c2ln"
        val account = GoogleSignInAccount.zaa("g-1", idToken, "gina@gmail.test", "Gina", "Gina", null, null, Long.MAX_VALUE / 1000, "g-1", emptySet<com.google.android.gms.common.api.Scope>())
        val data = Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data)
        assertTrue(sees(t("my_devices"), 15_000))
        val user = host.server.users.single { it.email == "gina@gmail.test" }
        assertTrue("google" in user.authMethods)
    }
}

class WeChatSignInTest : LoginAccountsTestBase() {
    @Test fun weChatSignIn() {
        // WeChat is installed (its package signed with the certificate the SDK checks).
        shadowOf(host.app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.tencent.mm"
            applicationInfo = ApplicationInfo().apply { packageName = "com.tencent.mm" }
            signatures = arrayOf(Signature(WECHAT_CERT))
        })
        launchLoggedOut()
        tap(t("wechat"))
        agree()
        host.idle()
        // WeChat answers the auth request by starting the app's WXEntryActivity with its response.
        val resp = SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_OK; code = "wxcode42"; state = "login" }
        val bundle = Bundle().also { resp.toBundle(it) }
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token")
        val args = MMessageActV2.Args().apply {
            targetPkgName = host.app.packageName
            this.bundle = bundle
            content = "weixin://sendresp?appid=${WeChatManager.WX_APP_ID}"
        }
        val shadowApp = shadowOf(host.app)
        while (shadowApp.nextStartedActivity != null) Unit
        assertTrue(MMessageActV2.send(host.app, args))
        val reply = shadowApp.nextStartedActivity
        assertEquals(WXEntryActivity::class.java.name, reply.component!!.className)
        Robolectric.buildActivity(WXEntryActivity::class.java, reply).setup()
        assertTrue(sees(t("my_devices"), 15_000))
        assertTrue(host.server.users.any { it.email == "wx-wxcode42@wechat" })
    }
}

class BiometricQuickLoginTest : LoginAccountsTestBase() {
    @Test fun biometricQuickLoginWithStoredToken() {
        val token = host.storeLogin()
        host.addLight(token)
        // The phone has an enrolled fingerprint (a strong biometric, which also serves a weak request).
        Shadow.extract<ShadowBiometricManager>(host.app.getSystemService(BiometricManager::class.java)).apply {
            setCanAuthenticate(true)
            setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG)
        }
        val activity = launchMain()
        assertTrue(sees(t("my_devices"), 15_000))
        val state = stateOf(activity)
        // The account's email changed on the server since; the quick login reads the profile with the stored token.
        host.server.users.single().email = "quick@mail.test"
        openSettings()
        tap(t("switch"))
        tap(t("use_another_account"))
        assertTrue(sees(t("biometric_login")))

        tap(t("biometric_login"))
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(android.hardware.biometrics.BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Too many attempts")
        assertTrue(sees(t("biometric_authentication_failed")))
        assertEquals("demo@example.com", state.userEmail)

        tap(t("biometric_login"))
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        // Logged in, the login sheet closes.
        until { state.userEmail == "quick@mail.test" && t("biometric_login") !in host.texts() }
        assertEquals(token, state.authToken)
        assertTrue(state.isLoggedIn)
    }
}

class SavedAccountsSwitchAndRemoveTest : LoginAccountsTestBase() {
    @Test fun savedAccountsSwitchAndRemove() {
        host.server.createAccount("anna@mail.test", "secret1")
        host.server.createAccount("ben@mail.test", "secret2")
        val activity = launchLoggedOut()
        val state = stateOf(activity)
        logIn("anna@mail.test", "secret1")
        assertTrue(sees(t("my_devices")))
        until { state.userEmail == "anna@mail.test" }

        // Log out: the switcher offers the saved account; another account logs in next to it.
        openSettings()
        tap("Log out")
        tap("Log out", last = true)
        assertTrue(sees(t("welcome_back")))
        assertTrue(host.texts().contains("anna@mail.test"))
        tap(t("use_another_account"))
        assertTrue(sees(t("forgot_password")))
        logIn("ben@mail.test", "secret2")
        assertTrue(sees(t("my_devices")))
        until { state.userEmail == "ben@mail.test" }

        // Switch back to the first account from settings.
        openSettings()
        tap(t("switch"))
        tap(t("switch"), last = true)
        assertTrue(sees(t("welcome_back")))
        tap("anna@mail.test")
        assertTrue(sees(t("my_devices")))
        until { state.userEmail == "anna@mail.test" }
        assertTrue(state.isLoggedIn)

        // Remove the other account with a swipe, undo, then remove it for good.
        openSettings()
        tap(t("switch"))
        tap(t("switch"), last = true)
        assertTrue(sees(t("welcome_back")))
        fun swipeBen() = with(host) { drag(nodes().first { it.texts().contains("ben@mail.test") }, dx = -700f) }
        swipeBen()
        assertTrue(sees(t("account_removed")))
        assertFalse(host.texts().contains("ben@mail.test"))
        tap(t("undo"))
        assertTrue(sees("ben@mail.test"))
        host.idle(1000)
        swipeBen()
        host.until(5_000) { !host.texts().contains("ben@mail.test") }
        // The removal is confirmed once the undo window (a real-time delay) has passed.
        val prefs = host.app.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        host.until(10_000) { Thread.sleep(100); !prefs.getString("savedAccounts", "")!!.contains("ben@mail.test") }
        assertTrue(prefs.getString("savedAccounts", "")!!.contains("anna@mail.test"))
        assertFalse(host.texts().contains("ben@mail.test"))
    }
}
