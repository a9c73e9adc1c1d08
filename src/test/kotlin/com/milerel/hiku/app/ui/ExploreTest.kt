package com.milerel.hiku.app.ui

import android.content.Context
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.text.AnnotatedString
import com.milerel.hiku.app.MainActivity
import com.milerel.hiku.app.ble.BleService
import com.milerel.hiku.app.sync.SyncService
import com.milerel.hiku.app.t
import com.milerel.hiku.app.ui.screens.WhatsNewProvider
import com.milerel.hiku.stubs.AppHost
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The Explore tab from the app's start: shared modes, ideas and search against the backend and light stand-ins. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
abstract class ExploreTestBase {
    protected val host = AppHost()
    protected val roots = mutableListOf<ViewRootForTest>()

    @Before fun setUp() {
        host.start()
        // Compose lays out changed content when its view draws, which the host never does; the
        // views are laid out as Compose's own test rule does.
        val hostCallback = ViewRootForTest.onViewCreatedCallback
        ViewRootForTest.onViewCreatedCallback = { hostCallback?.invoke(it); roots += it }
        // What's New was seen earlier on this phone.
        host.app.getSharedPreferences("whatsnew_prefs", Context.MODE_PRIVATE).edit()
            .putString("last_shown_version", WhatsNewProvider.currentVersion()).commit()
    }

    protected var activity: ActivityController<MainActivity>? = null

    // The activity and the sync work it started go before the next test's backend starts: a sync
    // left running would call that backend with this test's token, and its 401 clears the app's.
    @After fun tearDown() {
        activity?.pause()?.stop()?.destroy()
        SyncService.scope.coroutineContext[Job]?.cancelChildren()
        host.idle()
        host.stop()
    }

    protected fun launch() { activity = host.launch(MainActivity::class.java) }

    // ── Backend stand-in through its own HTTP API, as another client calls it ──

    protected fun api(token: String, method: String, path: String, body: JSONObject? = null): Any? =
        host.api(token, method, path, body).second.opt("data")

    protected fun account(nickname: String): String {
        host.server.createAccount("${nickname.lowercase()}@example.com", "secret1", nickname = nickname)
        return host.server.tokenFor("${nickname.lowercase()}@example.com")
    }

    protected fun share(token: String, modeIndex: Int, title: String, colors: List<Int> = listOf(0xFF8800)): Int =
        (api(token, "POST", "/api/modes/share", JSONObject().put("mode_index", modeIndex).put("title", title)
            .put("brightness", 80).put("speed", 12).put("ratio", 0.5).put("direction", 1).put("color_hexes", JSONArray(colors))
            .put("selected_color_index", 0).put("device_model", "X01")) as JSONObject).getInt("id")

    protected fun postIdea(token: String, title: String, description: String): Int =
        (api(token, "POST", "/api/ideas", JSONObject().put("title", title).put("description", description).put("category", "Other")) as JSONObject).getInt("id")

    protected fun list(token: String, path: String): List<JSONObject> =
        (api(token, "GET", path) as JSONArray).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    // ── Driving the UI ──

    protected fun idle(ms: Long = 500) {
        var left = ms
        do {
            host.idle(minOf(left, 200))
            roots.filter { it.view.isAttachedToWindow }.forEach { it.measureAndLayoutForTest() }
            left -= 200
        } while (left > 0)
    }

    // Lets ms of real time pass: the screen's delay() (the undo window) runs on a real-time clock.
    protected fun waitReal(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) idle(100)
    }

    protected fun until(ms: Long = 10_000, done: () -> Boolean) {
        var left = ms
        while (!done() && left > 0) { idle(200); left -= 200 }
        assertTrue("main ${mainTexts()}\ntop ${topTexts()}", done())
    }

    protected fun SemanticsNode.texts(): List<String> =
        config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text } +
            config.getOrElse(SemanticsProperties.ContentDescription) { emptyList() }

    protected fun walk(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { walk(it) }

    // The main window's nodes, and those of the topmost window (the last sheet opened).
    protected fun mainNodes() = walk(roots.first { it.view.isAttachedToWindow }.semanticsOwner.unmergedRootSemanticsNode)
    protected fun topNodes() = walk(roots.last { it.view.isAttachedToWindow }.semanticsOwner.unmergedRootSemanticsNode)
    protected fun mainTexts() = mainNodes().flatMap { it.texts() }
    protected fun topTexts() = topNodes().flatMap { it.texts() }

    protected fun waitTop(text: String, ms: Long = 10_000): Boolean {
        var left = ms
        while (left > 0) { idle(200); if (topTexts().any { it.contains(text) }) return true; left -= 200 }
        return false
    }

    protected fun press(node: SemanticsNode) {
        var n: SemanticsNode? = node
        while (n != null && SemanticsActions.OnClick !in n.config) n = n.parent
        n!!.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    protected fun click(text: String) = press(mainNodes().first { text in it.texts() })
    protected fun clickTop(text: String) = press(topNodes().first { text in it.texts() })

    protected fun typeTop(index: Int, value: String) {
        topNodes().filter { SemanticsActions.SetText in it.config }[index].config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle()
    }

    // The keyboard's search key on the top window's field.
    protected fun searchKey() {
        topNodes().first { SemanticsActions.OnImeAction in it.config }.config[SemanticsActions.OnImeAction].action!!.invoke()
        idle()
    }

    protected fun closeTopSheet() { clickTop("Close sheet"); idle(1000) }

    // The count under a category of the Explore header (Popular, My Creations, My Favorites).
    protected fun categoryCount(title: String): String = mainTexts().let { it[it.indexOf(title) + 1] }

    protected fun openExplore() {
        launch()
        assertTrue(host.waitFor(t("explore_1"), 15_000))
        click(t("explore_1"))
        idle(1000)
    }

    // Explore's header icons, in the row of its search icon: page 0 (shared modes), page 1 (ideas).
    protected fun showIdeasPage() {
        val row = mainNodes().first { t("search") in it.texts() }.boundsInWindow.center.y
        press(mainNodes().filter { SemanticsActions.OnClick in it.config && it.layoutInfo.isPlaced &&
            kotlin.math.abs(it.boundsInWindow.center.y - row) < 4 }.sortedBy { it.boundsInWindow.left }[1])
        idle(1000)
    }





}

class BrowsesLatestPopularCreationsAndFavouritesAndOpensAModesDetailTest : ExploreTestBase() {
    @Test fun browsesLatestPopularCreationsAndFavouritesAndOpensAModesDetail() {
        val me = host.storeLogin()
        val ana = account("Ana")
        val bob = account("Bob")
        val sunset = share(ana, 3, "Sunset Drift")
        val ocean = share(ana, 5, "Ocean Wave")
        share(me, 7, "My Glow")
        api(bob, "POST", "/api/modes/$ocean/favorite")
        api(ana, "POST", "/api/modes/$ocean/favorite")
        api(me, "POST", "/api/modes/$sunset/favorite")
        openExplore()

        // Latest first, with the counts of the categories from the server.
        until { mainTexts().containsAll(listOf("Sunset Drift", "Ocean Wave", "My Glow")) }
        val texts = mainTexts()
        assertTrue(texts.indexOf("My Glow") < texts.indexOf("Ocean Wave") && texts.indexOf("Ocean Wave") < texts.indexOf("Sunset Drift"))
        until { categoryCount(t("popular")) == "3" && categoryCount(t("my_creations")) == "1" && categoryCount(t("my_favorites")) == "1" }

        // Popular: the most favourited first; a tap opens the mode's detail.
        click(t("popular"))
        assertTrue(waitTop("Ocean Wave"))
        val popular = topTexts()
        assertTrue(popular.indexOf("Ocean Wave") < popular.indexOf("Sunset Drift"))
        clickTop("Ocean Wave")
        assertTrue(waitTop(t("mode_name_5")))
        assertTrue("#05" + "%03d".format(ocean) in topTexts())
        closeTopSheet()

        click(t("my_creations"))
        assertTrue(waitTop("My Glow"))
        assertFalse("Ocean Wave" in topTexts())
        closeTopSheet()

        click(t("my_favorites"))
        assertTrue(waitTop("Sunset Drift"))
        assertFalse("Ocean Wave" in topTexts())
    }
}

class FavouritesAndUnfavouritesASharedModeTest : ExploreTestBase() {
    @Test fun favouritesAndUnfavouritesASharedMode() {
        val me = host.storeLogin()
        val ana = account("Ana")
        // Nine favourites of mine already, and one more mode.
        val others = listOf(1, 2, 4, 5, 6, 10, 11, 12, 13, 14).map { share(ana, it, "Mode $it") }
        others.take(9).forEach { api(me, "POST", "/api/modes/$it/favorite") }
        val sunset = share(ana, 3, "Sunset Drift")
        api(account("Bob"), "POST", "/api/modes/$sunset/favorite")
        api(account("Cleo"), "POST", "/api/modes/$sunset/favorite")
        fun useCount() = list(ana, "/api/modes/popular").first().getInt("use_count")
        fun favourites() = list(me, "/api/modes/my-favorites").map { it.getInt("id") }
        openExplore()
        until { "2 ${t("in_use")}" in mainTexts() }
        assertEquals("9", categoryCount(t("my_favorites")))

        // The heart of the popular list favourites it: the server counts me, my favourites hold it.
        click(t("popular"))
        assertTrue(waitTop("Sunset Drift"))
        clickTop("2")
        until { useCount() == 3 && favourites() == others.take(9) + sunset }
        assertEquals("10", categoryCount(t("my_favorites")))
        assertTrue("3 ${t("in_use")}" in mainTexts() && t("added_1") in mainTexts())

        // Full: the next mode card's Add shows the limit, and nothing reaches the server.
        click(t("add"))
        assertTrue(waitTop(t("favorites_limit_title")))
        clickTop(t("ok"))
        assertEquals(others.take(9) + sunset, favourites())
        assertEquals("10", categoryCount(t("my_favorites")))

        // Again: unfavourited on both sides.
        clickTop("2")
        until { useCount() == 2 && favourites() == others.take(9) }
        assertEquals("9", categoryCount(t("my_favorites")))
        assertTrue("2 ${t("in_use")}" in mainTexts() && t("add") in mainTexts())
    }
}

class PreviewsASharedModeOnTheConnectedLightAndAddsItToItsFavouritesTest : ExploreTestBase() {
    @Test fun previewsASharedModeOnTheConnectedLightAndAddsItToItsFavourites() {
        val me = host.storeLogin()
        val light = host.addLight(me)
        // A mode shared with no colours: its card shows the default colour.
        share(account("Bo"), 3, "Plain Fade", colors = emptyList())
        val sunset = share(account("Ana"), 3, "Sunset Drift")
        launch()
        // Opening the device card connects the light; back home, then Explore.
        assertTrue(host.waitFor("Hiku Light", 15_000))
        click("Hiku Light")
        until(20_000) { light.connected && BleService.sessions.values.any { it.isReady && it.powerState != 0 } }
        press(mainNodes().filter { SemanticsActions.OnClick in it.config && it.layoutInfo.isPlaced && it.boundsInWindow.top < 200 }
            .minBy { it.boundsInWindow.left })
        idle(1000)
        click(t("explore_1"))
        until { "Sunset Drift" in mainTexts() && "Plain Fade" in mainTexts() }

        // Preview: pick the light in the device sheet; it plays the mode's effect, colour and brightness.
        click(t("preview"))
        assertTrue(waitTop(t("select_device")))
        clickTop("Hiku Light")
        clickTop(t("preview"))
        until { light.mode == 3 && Triple(light.red, light.green, light.blue) == Triple(0xFF, 0x88, 0x00) && light.brightness == 204 && light.speed == 12 }

        // Add: it joins my favourites on the server, and Play All hands them to the light's favourite list.
        click(t("add"))
        until { list(me, "/api/modes/my-favorites").map { it.getInt("id") } == listOf(sunset) }
        click(t("my_favorites"))
        assertTrue(waitTop(t("play_all")))
        clickTop(t("play_all"))
        until { light.favourites.size == 1 }
        assertEquals(listOf(3, 12, 204, 50, 0xFF, 0x88, 0x00), light.favourites[0].take(7).map { it.toInt() and 0xFF })
    }
}

class IdeasAreListedPostedLikedRepliedToAndMyOwnDeletedWithUndoTest : ExploreTestBase() {
    @Test fun ideasAreListedPostedLikedRepliedToAndMyOwnDeletedWithUndo() {
        val me = host.storeLogin()
        val ana = account("Ana")
        val rear = postIdea(ana, "Brighter rear light", "Twice as bright when braking")
        val fans = listOf("Ben", "Cleo", "Dan", "Eve", "Finn")
        fans.forEach { api(account(it), "POST", "/api/ideas/$rear/like") }
        openExplore()
        showIdeasPage()
        until { "Brighter rear light" in mainTexts() }

        // Detail: supporters, the full list behind "+N".
        click("Brighter rear light")
        assertTrue(waitTop("Twice as bright when braking"))
        until { topTexts().containsAll(fans.take(3)) }
        clickTop(topTexts().first { it.startsWith("+") })
        until { topTexts().containsAll(fans) }
        closeTopSheet()

        // Like and unlike: the server's supporters follow.
        fun supporters() = list(me, "/api/ideas/$rear/supporters").map { it.getString("nickname") }
        clickTop("5")
        until { "demo" in supporters() && "6" in topTexts() && "demo" in topTexts() }
        clickTop("6")
        until { "demo" !in supporters() && "5" in topTexts() }

        // Reply.
        typeTop(0, "Yes please")
        clickTop(t("submit"))
        until { JSONArray(list(me, "/api/ideas").single().getString("replies_json")).getJSONObject(0).getString("content") == "Yes please" }
        assertTrue("Yes please" in topTexts())
        closeTopSheet()
        // Opened again, the idea shows my reply.
        click("Brighter rear light")
        assertTrue(waitTop("Yes please"))
        closeTopSheet()

        // Post: an empty title is refused; with a title it is posted and listed under my ideas (next to one
        // posted earlier).
        postIdea(me, "Night mode", "Dim after dark")
        click(t("my_ideas"))
        assertTrue(waitTop(t("post_idea")))
        clickTop(t("post_idea"))
        assertTrue(waitTop(t("submit")))
        clickTop(t("submit"))
        idle(1000)
        assertEquals(2, list(me, "/api/ideas").size)
        typeTop(0, "Rainbow brake")
        typeTop(1, "Cycle colours while braking")
        clickTop(t("submit"))
        until { list(me, "/api/ideas").any { it.getString("title") == "Rainbow brake" && it.getString("nickname") == "demo" } }
        assertTrue(waitTop("Rainbow brake"))

        // Swiped away it can be undone; otherwise it is deleted after 3 s.
        fun swipe() = host.drag(with(host) { nodes() }.last { "Rainbow brake" in it.texts() }, dx = -600f)
        swipe()
        assertTrue(waitTop(t("undo")))
        assertFalse("Rainbow brake" in topTexts())
        clickTop(t("undo"))
        assertTrue(waitTop("Rainbow brake"))
        waitReal(3500)
        assertEquals(3, list(me, "/api/ideas").size)
        // Two swiped within the undo window: both are deleted.
        swipe()
        assertTrue(waitTop(t("undo")))
        host.drag(with(host) { nodes() }.last { "Night mode" in it.texts() }, dx = -600f)
        waitReal(6000)
        until { list(me, "/api/ideas").map { it.getString("title") } == listOf("Brighter rear light") && "Rainbow brake" !in topTexts() }
    }
}

class SearchesModesAndIdeasAndKeepsTheHistoryTest : ExploreTestBase() {
    @Test fun searchesModesAndIdeasAndKeepsTheHistory() {
        host.storeLogin()
        val ana = account("Ana")
        val sunset = share(ana, 3, "Sunset Drift")
        share(ana, 5, "Ocean Wave")
        postIdea(ana, "Brighter rear light", "Twice as bright when braking")
        openExplore()
        until { "Sunset Drift" in mainTexts() }

        // From the shared-modes page: a mode by its code, an idea by its title; the search key keeps each in
        // the history.
        val code = "03" + "%03d".format(sunset)
        click(t("search"))
        assertTrue(waitTop(t("type_to_search")))
        typeTop(0, "rear")
        assertTrue(waitTop("Brighter rear light"))
        searchKey()
        typeTop(0, code)
        assertTrue(waitTop("#$code"))
        assertFalse(t("mode_name_5") in topTexts())
        searchKey()
        clickTop(t("mode_name_3"))
        // The result opens the mode's detail.
        assertTrue(waitTop("Sunset Drift"))
        assertTrue(t("mode_name_3") in topTexts() && t("type_to_search") !in topTexts())
        closeTopSheet()

        // Opened again: the history, newest first; a tap searches again.
        click(t("search"))
        assertTrue(waitTop(t("search_history")))
        val history = topTexts()
        assertTrue(history.indexOf(code) in 0 until history.indexOf("rear"))
        clickTop("rear")
        assertTrue(waitTop("Brighter rear light"))
        clickTop("Brighter rear light")
        assertTrue(waitTop("Twice as bright when braking"))
    }
}
