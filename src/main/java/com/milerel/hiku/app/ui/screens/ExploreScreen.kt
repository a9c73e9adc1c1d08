/*
 * Builds the Explore tab from state held in remember blocks: a two-page pager of shared modes and
 * ideas, category cards above page 0, and a set of flags and values that decide which bottom sheet
 * shows. Taps mostly write one of these states, and the sheets at the end of ExploreScreen appear
 * when their flag or target is set. sheetTarget holds at most one category or mode sheet at a
 * time. postedCount serves as a refresh counter: posting, replying and undoing a delete raise it,
 * which restarts the effects that reload the ideas and the user's own ideas. IdeaPostSheet and
 * IdeaDetailSheet keep their own form state and report back through callbacks.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.network.ApiService
import com.milerel.hiku.app.t
import com.milerel.hiku.app.t_lang
import com.milerel.hiku.app.ui.components.SFSymbolIcon
import com.milerel.hiku.app.ui.theme.AppTheme
import com.milerel.hiku.app.ui.theme.CardDark
import com.milerel.hiku.app.ui.theme.CardLight
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// The Explore tab: categories, shared modes and ideas in a pager, search, and the sheets they open.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ExploreScreen(state: AppState, isDark: Boolean, @Suppress("UNUSED_PARAMETER") selectedTab: Int) {
    val appState = state
    val scope = rememberCoroutineScope()
    // The host loads the shared modes when the tab is selected (loadExploreOnTab); the ideas load
    // here when the pager shows them.

    val pagerState = rememberPagerState(pageCount = { 2 })
    // Caches the public ideas list, which the pager, the search loader and the refresh action all
    // receive.
    val ideas = remember { mutableStateOf<List<ApiService.IdeaItem>>(emptyList()) }
    // Its value matters only as an effect key. Each increment reloads the ideas and, while that
    // sheet is open, the user's own ideas.
    val postedCount = remember { mutableStateOf(0) }
    val lastIdeasFetch = remember { mutableStateOf<Pair<Int, Int>?>(null) }
    val ideasLoading = remember { mutableStateOf(false) }
    val ideasError = remember { mutableStateOf<String?>(null) }
    // A page change, a postedCount increment or a different userId restarts this effect, which
    // cancels any load still running under the previous keys.
    LaunchedEffect(pagerState.currentPage, postedCount.value, appState.userId) {
        loadIdeas(pagerState, appState, ideas, postedCount, lastIdeasFetch, ideasLoading, ideasError)
    }

    val sheetTarget = remember { mutableStateOf<SheetTarget?>(null) }
    val showLoginSheet = remember { mutableStateOf(false) }
    val ideaSortAsc = remember { mutableStateOf(false) }
    val ideaFilterStatus = remember { mutableStateOf("all") }
    val selectedIdea = remember { mutableStateOf<ApiService.IdeaItem?>(null) }
    val showIdeaDetail = remember { mutableStateOf(false) }
    val showMyIdeas = remember { mutableStateOf(false) }
    val myIdeas = remember { mutableStateOf<List<ApiService.IdeaItem>>(emptyList()) }
    val myIdeasError = remember { mutableStateOf<String?>(null) }
    val showPostForm = remember { mutableStateOf(false) }
    val pendingDeleteIdea = remember { mutableStateOf<ApiService.IdeaItem?>(null) }
    val selectedMyIdea = remember { mutableStateOf<ApiService.IdeaItem?>(null) }
    val showMyIdeaDetail = remember { mutableStateOf(false) }
    val searchPressed = remember { mutableStateOf(false) }
    val showSearchSheet = remember { mutableStateOf(false) }
    val isRefreshing = remember { mutableStateOf(false) }
    // The search icon only sets searchPressed. Showing the sheet is left to SearchSheetDelay,
    // which receives both states.
    LaunchedEffect(searchPressed.value) { SearchSheetDelay(searchPressed, showSearchSheet)() }
    // A mode another sheet asked to open replaces that sheet with the mode's detail.
    LaunchedEffect(pendingOpenSharedMode.value) {
        // Clearing the pending value changes the key again, so the effect runs once more, finds
        // null and does nothing.
        pendingOpenSharedMode.value?.let { sheetTarget.value = SheetTarget.ModeCard(it); pendingOpenSharedMode.value = null }
    }
    LaunchedEffect(showMyIdeas.value, postedCount.value) {
        // Runs when the sheet opens and on each postedCount increment while it is open. Undo
        // depends on this: its increment refetches the list and brings back the idea that was
        // filtered out locally when it was swiped.
        if (showMyIdeas.value) LoadMyIdeas(appState, myIdeasError, myIdeas)()
    }
    // A swiped idea leaves the list at once; it is deleted unless undone within 3 s.
    LaunchedEffect(pendingDeleteIdea.value) {
        val idea = pendingDeleteIdea.value ?: return@LaunchedEffect
        // Filters by id on the device only, so the idea disappears before any request is made. The
        // server still holds it until the delete runs.
        myIdeas.value = myIdeas.value.filter { it.id != idea.id }
        try { delay(3000) } finally {
            // Undo clears the pending idea and keeps it. Past the 3 s, or replaced by another
            // swipe (which cancels this effect), it is deleted; the delete runs in the screen's
            // scope, as clearing the key cancels this effect too.
            if (pendingDeleteIdea.value != null) {
                // The identity check keeps a newer pending idea from being cleared. For example,
                // swipe A and then B within 3 s: A's effect is cancelled, finds B pending, deletes
                // A and leaves B to its own effect.
                if (pendingDeleteIdea.value === idea) pendingDeleteIdea.value = null
                scope.launch { deleteIdeaAndCount(idea.id, postedCount) }
            }
        }
    }

    // Chooses the card background from the theme flag. It is used for the category cards and,
    // packed, for the pager rows.
    val cardBg = if (isDark) CardDark else CardLight
    // Takes a snapshot copy of the shared modes on each recomposition. The live list still goes to
    // the pager separately as appState.sharedModes.
    val filteredServer = appState.sharedModes.toList()
    // A status of "all" lets every idea through; any other status keeps only ideas whose status
    // string equals it. The result is then sorted by the comparator that ideaSortAsc selects.
    val filteredIdeas = ideas.value
        .filter { ideaFilterStatus.value == "all" || it.status == ideaFilterStatus.value }
        .sortedWith(if (ideaSortAsc.value) CreatedAtAscending else CreatedAtDescending)
    // Each count is the current size of a collection in appState. The English title falls back to
    // a fixed literal when t_lang returns null, and it is shown when appState.isEnglish is true.
    val categories = listOf(
        ExploreCategory(t("popular"), t_lang("popular", "en") ?: "Popular", Icons.Filled.LocalFireDepartment, AppTheme.softOrange, appState.popularModes.size, SheetTarget.Popular),
        ExploreCategory(t("my_creations"), t_lang("my_creations", "en") ?: "My Creations", Icons.Filled.AutoAwesome, AppTheme.primary, appState.myCreations.size, SheetTarget.Creations),
        ExploreCategory(t("my_favorites"), t_lang("my_favorites", "en") ?: "My Favorites", Icons.Filled.Favorite, AppTheme.softRed, appState.myFavoriteIDs.size, SheetTarget.Favorites),
    )
    // toArgb returns an Int that may be negative, and toLong would sign-extend it. The mask keeps
    // only the low 32 bits as a positive ARGB Long, which ServerModeItem turns back into a Color.
    // A new pager content object is built from the current values on every recomposition.
    val pager = ExploreScreenPagerContent(filteredServer, appState, isDark, cardBg.toArgb().toLong() and 0xFFFFFFFFL, appState.sharedModes, scope,
        filteredIdeas, sheetTarget, showLoginSheet, ideaSortAsc, ideaFilterStatus, ideasLoading, ideasError, ideas,
        selectedIdea, showIdeaDetail)

    // The refresh runs in a coroutine launched in the screen's scope. isRefreshing, which drives
    // the indicator, is handed to ExploreRefreshAction along with the pager state and the ideas.
    PullToRefreshBox(
        isRefreshing = isRefreshing.value,
        onRefresh = { scope.launch { ExploreRefreshAction(appState, scope, isRefreshing, pagerState, ideas).run() } },
        modifier = Modifier.fillMaxSize(),
    ) {
        Column(Modifier.fillMaxSize().statusBarsPadding()) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Page 0 shared modes, page 1 ideas.
                listOf("sparkles", "lightbulb.fill").forEachIndexed { page, symbol ->
                    SFSymbolIcon(symbol, null, Modifier.clip(CircleShape).clickable { scope.launch { pagerState.animateScrollToPage(page) } }.padding(8.dp).size(22.dp),
                        if (pagerState.currentPage == page) AppTheme.primary else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.4f))
                }
                // An empty weighted box pushes the items after it to the end of the row.
                Box(Modifier.weight(1f))
                // Shows only on the ideas page. Without login, a tap opens the login sheet instead
                // of the user's ideas.
                if (pagerState.currentPage == 1) {
                    Text(t("my_ideas"), color = AppTheme.primary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.clip(CircleShape).clickable {
                            if (appState.isLoggedIn) showMyIdeas.value = true else showLoginSheet.value = true
                        }.padding(horizontal = 8.dp, vertical = 4.dp))
                }
                Icon(Icons.Filled.Search, t("search"), Modifier.clip(CircleShape).clickable { searchPressed.value = true }.padding(6.dp).size(22.dp))
            }
            // The category cards show only on the shared-modes page, above the pager.
            if (pagerState.currentPage == 0) {
                Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    categories.forEach { c ->
                        Column(Modifier.weight(1f).clip(RoundedCornerShape(16.dp)).background(cardBg).clickable {
                            // Popular opens for everyone. The other categories need login and
                            // otherwise open the login sheet.
                            if (c.target != SheetTarget.Popular && !appState.isLoggedIn) showLoginSheet.value = true else sheetTarget.value = c.target
                        }.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Icon(c.icon, null, Modifier.size(20.dp), tint = c.color)
                            Text(if (appState.isEnglish) c.titleEn else c.title, maxLines = 1, style = MaterialTheme.typography.labelMedium)
                            Text("${c.count}", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f), style = MaterialTheme.typography.labelSmall)
                        }
                    }
                }
            }
            // Takes the height left after the header rows and hands the drawing of each page to
            // the pager content object built above.
            HorizontalPager(state = pagerState, modifier = Modifier.weight(1f)) { page ->
                with(pager) { Page(page) }
            }
        }
    }

    // Dismissing any of these sheets just clears sheetTarget. Setting another target while one is
    // open replaces the content shown in the sheet.
    val dismissTarget = { sheetTarget.value = null }
    sheetTarget.value?.let { target ->
        AppModalBottomSheet(onDismissRequest = dismissTarget, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true), isDarkTheme = isDark) {
            when (target) {
                // Popular reuses the favourites detail sheet with isPopular set. Favorites
                // receives sheetTarget itself instead of a dismiss callback.
                SheetTarget.Popular -> FavoritesDetailSheet(appState = appState, isPopular = true, isDark = isDark, onDismiss = dismissTarget)
                SheetTarget.Favorites -> FavoritesSheetContent(appState, isDark, sheetTarget)
                SheetTarget.Creations -> CreationsDetailSheet(appState, isDark, dismissTarget)
                is SheetTarget.ModeCard -> ModeDetailSheet(target.mode, appState, isDark)
            }
        }
    }
    if (showLoginSheet.value) {
        AppModalBottomSheet(onDismissRequest = { showLoginSheet.value = false }, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true), isDarkTheme = isDark) {
            with(ExploreScreenLoginSheet(appState, isDark, showLoginSheet)) { Content() }
        }
    }
    // The effect inside starts each time the search sheet enters composition. It is cancelled when
    // the sheet leaves, so closing the search stops a load that is still running.
    if (showSearchSheet.value) {
        // The search looks through the cached ideas, which only the ideas page loads: load them here too.
        LaunchedEffect(Unit) { IdeasLoader(appState, ideasLoading, ideasError, ideas).load() }
        // A mode tap closes the search and opens the mode's sheet. An idea tap leaves the search
        // open and sets the detail flags, so the idea's detail sheet opens over it.
        ExploreSearchSheet(appState, isDark, onDismiss = { showSearchSheet.value = false },
            onModeClick = { showSearchSheet.value = false; sheetTarget.value = SheetTarget.ModeCard(it) },
            onIdeaClick = { selectedIdea.value = it; showIdeaDetail.value = true })
    }
    if (showMyIdeas.value) {
        AppModalBottomSheet(onDismissRequest = { showMyIdeas.value = false }, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true), isDarkTheme = isDark) {
            // The undo link sits under the user's ideas for as long as a delete is pending.
            ExploreScreenSheetContent(isDark, appState, myIdeasError, postedCount, myIdeas, showPostForm, pendingDeleteIdea, selectedMyIdea, showMyIdeaDetail)(this)
            pendingDeleteIdea.value?.let {
                Text(t("undo"), color = AppTheme.primary, fontWeight = FontWeight.SemiBold, modifier = Modifier.align(Alignment.CenterHorizontally)
                    .padding(bottom = 24.dp).clip(CircleShape).clickable {
                        // Clearing the key cancels the delete effect; its finally block then sees
                        // null and deletes nothing. The increment refetches both idea lists, so
                        // the hidden idea comes back.
                        pendingDeleteIdea.value = null
                        postedCount.value++
                    }.padding(horizontal = 16.dp, vertical = 8.dp))
            }
        }
    }
    if (showPostForm.value) {
        // A successful post closes the form and increments postedCount, which reloads both idea
        // lists.
        IdeaPostSheet(isDark, onDismiss = { showPostForm.value = false }, onPosted = { showPostForm.value = false; postedCount.value++ })
    }
    // One detail sheet serves both lists. When both flags are set, the user's own idea wins, and
    // dismissing clears both flags.
    val detailIdea = if (showMyIdeaDetail.value) selectedMyIdea.value else if (showIdeaDetail.value) selectedIdea.value else null
    // onLikeChanged writes liked and count into the idea object itself, so a later detail opened
    // from that object starts from these values.
    detailIdea?.let { idea ->
        IdeaDetailSheet(idea, appState, isDark, onDismiss = { showIdeaDetail.value = false; showMyIdeaDetail.value = false },
            onReplied = { postedCount.value++ },
            onLikeChanged = { liked, count -> idea.userLiked = liked; idea.likesCount = count })
    }
}

// Form of a new idea: title (required) and description.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun IdeaPostSheet(isDark: Boolean, onDismiss: () -> Unit, onPosted: () -> Unit) {
    val scope = rememberCoroutineScope()
    val title = remember { mutableStateOf("") }
    val description = remember { mutableStateOf("") }
    // Starts as "Other". submitIdea receives the state itself rather than its value.
    val category = remember { mutableStateOf("Other") }
    val showSuccess = remember { mutableStateOf(false) }
    val submitError = remember { mutableStateOf<String?>(null) }
    val isSubmitting = remember { mutableStateOf(false) }
    // onPosted runs from an effect once showSuccess is set. In ExploreScreen that callback closes
    // this sheet.
    LaunchedEffect(showSuccess.value) { if (showSuccess.value) onPosted() }
    // Restarts on each new error value, so every message gets its own delay in
    // clearSubmitErrorAfterDelay.
    LaunchedEffect(submitError.value) { clearSubmitErrorAfterDelay(submitError) }
    AppModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true), isDarkTheme = isDark) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 32.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(t("post_idea"), modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold))
                Row(Modifier.clip(CircleShape).clickable {
                    // An empty title is refused, as SubmitLabel shows it disabled.
                    if (title.value.trim().isNotEmpty() && !isSubmitting.value) {
                        // Set before the launch, so a second tap in the meantime fails the check
                        // above and cannot submit twice. submitIdea receives the flag along with
                        // the trimmed title and description.
                        isSubmitting.value = true
                        scope.launch { submitIdea(title.value.trim(), description.value.trim(), category, showSuccess, submitError, isSubmitting) }
                    }
                }.padding(horizontal = 8.dp, vertical = 4.dp)) { SubmitLabel(title, isSubmitting) }
            }
            // The title field is single-line because minLines is 1. The description field starts
            // at five lines and is not limited to one.
            IdeaTextField(title, 1)
            IdeaTextField(description, 5)
            submitError.value?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelSmall) }
        }
    }
}

@Composable
private fun IdeaTextField(value: MutableState<String>, minLines: Int) {
    BasicTextField(value = value.value, onValueChange = { value.value = it }, minLines = minLines, singleLine = minLines == 1,
        textStyle = MaterialTheme.typography.bodyMedium.copy(color = MaterialTheme.colorScheme.onSurface),
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(MaterialTheme.colorScheme.surfaceVariant).padding(12.dp))
}

// Detail of one idea: title, description, supporters, like, replies and a reply field.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun IdeaDetailSheet(
    idea: ApiService.IdeaItem,
    appState: AppState,
    isDark: Boolean,
    onDismiss: () -> Unit,
    onLikeChanged: ((Boolean, Int) -> Unit)?,
    onReplied: () -> Unit = {},
) {
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    // Keyed on idea.id, so opening a different idea resets the liked state, count, supporters and
    // replies to that idea's values. The supporters start from the cached list when one exists.
    val ideaLiked = remember(idea.id) { mutableStateOf(idea.userLiked) }
    // Only handed on to IdeaLikeToggle; this composable never reads the value.
    val burstKey = remember { mutableIntStateOf(0) }
    val ideaLikesCount = remember(idea.id) { mutableIntStateOf(idea.likesCount) }
    val ideaSupporters = remember(idea.id) { mutableStateOf(idea.cachedSupporters ?: emptyList()) }
    val isLikeLoading = remember { mutableStateOf(false) }
    val ideaReplies = remember(idea.id) { mutableStateOf(idea.parsedReplies()) }
    val replyText = remember { mutableStateOf("") }
    val replyError = remember { mutableStateOf<String?>(null) }
    val replyErrorJob = remember { mutableStateOf<Job?>(null) }
    val replySubmitting = remember { mutableStateOf(false) }
    val showSupportersSheet = remember { mutableStateOf(false) }
    val textMeasurer = rememberTextMeasurer()
    val nickStyle = TextStyle(fontSize = 11.sp)
    val density = LocalDensity.current
    // Fetches the supporters for each new idea and also stores the result in
    // idea.cachedSupporters, so a later open starts from it. Any exception leaves the current list
    // unchanged.
    LaunchedEffect(idea.id) {
        try {
            val supporters = ApiService.fetchSupporters(idea.id)
            ideaSupporters.value = supporters
            idea.cachedSupporters = supporters
        } catch (_: Exception) {}
    }
    // Keyed on the reply count, so both adding a reply and removing a refused one trigger
    // IdeaRepliesScroll.
    LaunchedEffect(ideaReplies.value.size) { IdeaRepliesScroll(listState, ideaReplies).run() }
    AppModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true), isDarkTheme = isDark) {
        LazyColumn(Modifier.fillMaxWidth().weight(1f, fill = false), state = listState,
            contentPadding = androidx.compose.foundation.layout.PaddingValues(horizontal = 20.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)) {
            item { Text(idea.displayTitle(), style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold)) }
            item { IdeaDescriptionItem(idea)(this) }
            item {
                BoxWithConstraints(Modifier.fillMaxWidth()) {
                    IdeaDetailSheetSupporters(ideaSupporters, textMeasurer, nickStyle, density, ideaAvatarColors, showSupportersSheet)(this)
                }
            }
            item {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
                    Row(Modifier.clip(CircleShape).background(MaterialTheme.colorScheme.onSurface.copy(alpha = 0.06f)).clickable {
                        // isLikeLoading refuses taps while a toggle is running. It is set before
                        // the launch, so a quick second tap is refused.
                        if (!isLikeLoading.value) {
                            isLikeLoading.value = true
                            scope.launch { IdeaLikeToggle(idea, onLikeChanged, appState, ideaLiked, burstKey, ideaLikesCount, ideaSupporters, isLikeLoading).run() }
                        }
                    }.padding(horizontal = 16.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(if (ideaLiked.value) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder, null, Modifier.size(18.dp),
                            tint = if (ideaLiked.value) AppTheme.softRed else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f))
                        Text("${ideaLikesCount.intValue}")
                    }
                }
            }
            item { IdeaReplyTimelineItem(appState, ideaAvatarColors, ideaReplies)(this) }
        }
        // Shows the reply error between the list and the input row.
        replyError.value?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(horizontal = 20.dp)) }
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            BasicTextField(value = replyText.value, onValueChange = { replyText.value = it },
                textStyle = MaterialTheme.typography.bodyMedium.copy(color = MaterialTheme.colorScheme.onSurface),
                modifier = Modifier.weight(1f).clip(RoundedCornerShape(50)).background(MaterialTheme.colorScheme.surfaceVariant).padding(horizontal = 14.dp, vertical = 10.dp),
                decorationBox = { inner -> ReplyPlaceholderContent(replyText)(inner) })
            Text(t("submit"), color = AppTheme.primary, fontWeight = FontWeight.SemiBold, modifier = Modifier.clip(CircleShape).clickable {
                val content = replyText.value.trim()
                if (content.isNotEmpty() && !replySubmitting.value) {
                    // The reply shows at once; submitIdeaReply takes it out again if the server refuses it.
                    val newReply = ApiService.IdeaItem.IdeaReply(content = content, createdAt = "", nickname = appState.userName,
                        avatarUrl = appState.userProfile?.avatarUrl)
                    // The optimistic reply carries an empty createdAt and the user's current name
                    // and avatar. It is appended, and the field cleared, before the request is
                    // sent.
                    ideaReplies.value = ideaReplies.value + newReply
                    replyText.value = ""
                    replySubmitting.value = true
                    // onReplied runs only if this exact object is still in the list after
                    // submitIdeaReply. Comparing with === rather than == stops an earlier reply
                    // with the same content from counting.
                    scope.launch {
                        submitIdeaReply(idea, content, scope, ideaReplies, newReply, replyError, replyErrorJob, replySubmitting)
                        // A kept reply refetches the ideas, so the idea shows it when opened again.
                        if (ideaReplies.value.any { it === newReply }) onReplied()
                    }
                }
            }.padding(horizontal = 8.dp, vertical = 6.dp))
        }
    }
    // Shows the full supporters list in a second sheet with a fixed height of 400 dp. The
    // supporters row receives the flag that opens it.
    if (showSupportersSheet.value) {
        AppModalBottomSheet(onDismissRequest = { showSupportersSheet.value = false }, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true), isDarkTheme = isDark) {
            LazyColumn(Modifier.fillMaxWidth().height(400.dp), contentPadding = androidx.compose.foundation.layout.PaddingValues(20.dp)) {
                item { IdeaSupportersItem(ideaSupporters, ideaAvatarColors)(this) }
            }
        }
    }
}
