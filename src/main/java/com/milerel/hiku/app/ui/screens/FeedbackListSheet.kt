/*
 * Feedback screens built on ApiService. The list sheet loads the user's feedback when it enters
 * composition. "+" swaps its content for a form, and the detail sheet opens whenever selectedId
 * holds an id. The detail sheet fetches one thread and posts replies, refetching after each one.
 * The form uploads the picked images first and then submits the text with the returned URLs. All
 * screen state lives in remembered MutableState holders, which are passed to helper functions that
 * write them.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.network.ApiService
import com.milerel.hiku.app.t
import com.milerel.hiku.app.ui.theme.AppTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Loads the user's feedback into the holders. */
internal fun FeedbackListSheetLoad(
    coroutineScope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    items: MutableState<List<ApiService.FeedbackItem>>,
    loadError: MutableState<String>,
) {
    // The flag is set before the coroutine starts, so the loading state shows at once. The finally
    // block clears it on both success and failure.
    isLoading.value = true
    coroutineScope.launch {
        try {
            // On success the old error is cleared. On failure the catch block leaves items
            // untouched, so the previous list stays visible under the error. An exception with no
            // message falls back to the localized network error.
            items.value = ApiService.fetchFeedback()
            loadError.value = ""
        } catch (e: Exception) {
            loadError.value = e.message ?: t("network_error")
        } finally {
            isLoading.value = false
        }
    }
}

/**
 * Counter shared by every addImage call and never reset, so image ids keep rising across forms. It
 * only advances when decoding succeeds, because the increment sits inside let.
 */
private var nextFeedbackImageId = 0

/** A picked image decoded for the form; null when the bytes are no image. */
internal fun addImage(bytes: ByteArray): FeedbackImageItem? =
    android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.let { FeedbackImageItem(nextFeedbackImageId++, bytes, it.asImageBitmap()) }

/** Feedback list from settings; "+" opens the form, a card opens its thread. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun FeedbackListSheet(appState: AppState, isDark: Boolean, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    val showForm = remember { mutableStateOf(false) }
    val isLoading = remember { mutableStateOf(false) }
    val items = remember { mutableStateOf<List<ApiService.FeedbackItem>>(emptyList()) }
    val loadError = remember { mutableStateOf("") }
    val selectedId = remember { mutableStateOf<Int?>(null) }
    // The Unit key runs this once each time the sheet enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { FeedbackListSheetLoad(scope, isLoading, items, loadError) }
    val cardBg = AppTheme.cardBg(isDark)
    // skipPartiallyExpanded opens the sheet fully expanded.
    AppModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true), isDarkTheme = isDark) {
        // While the form is shown, it gets the same scope and holders as the list, and the return
        // skips the header and list below.
        if (showForm.value) {
            FeedbackListSheetContent(appState, isDark, scope, showForm, isLoading, items, loadError)(this)
            return@AppModalBottomSheet
        }
        Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(t("feedback"), style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
            TextButton(onClick = { showForm.value = true }) { Text("+") }
        }
        // The error appears above the list, and whatever items are already loaded still render
        // under it.
        if (loadError.value.isNotEmpty()) Text(loadError.value, Modifier.padding(16.dp), color = MaterialTheme.colorScheme.error)
        val list = items.value
        // The renderer is built from the same snapshot whose size is given to items(), so each
        // index passed to it lies within that list.
        val itemContent = FeedbackItemContent(list, cardBg, selectedId)
        LazyColumn(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(list.size) { itemContent(this, it) }
        }
    }
    // This sits outside the list sheet's content, so the detail opens as its own modal. Dismissing
    // it clears selectedId.
    selectedId.value?.let { id -> FeedbackDetailSheet(id, isDark) { selectedId.value = null } }
}

/** One feedback thread with its replies and a reply field. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun FeedbackDetailSheet(feedbackId: Int, isDark: Boolean, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    val detail = remember { mutableStateOf<ApiService.FeedbackDetail?>(null) }
    val reply = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    // Keyed on feedbackId, so a different id fetches again. A failure keeps any earlier detail and
    // only sets the error.
    LaunchedEffect(feedbackId) {
        runCatching { ApiService.fetchFeedbackDetail(feedbackId) }
            .onSuccess { detail.value = it; error.value = "" }.onFailure { error.value = it.message ?: t("network_error") }
    }
    val cardBg = AppTheme.cardBg(isDark)
    AppModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true), isDarkTheme = isDark) {
        if (error.value.isNotEmpty()) Text(error.value, Modifier.padding(16.dp), color = MaterialTheme.colorScheme.error)
        // Until the detail arrives, only the error, if any, is shown, and the return skips the
        // list and reply row.
        val d = detail.value ?: return@AppModalBottomSheet
        val replyContent = FeedbackReplyItemContent(d.replies, cardBg)
        // weight(1f, fill = false) lets the list shrink to its content while still leaving room
        // for the reply row below it.
        LazyColumn(Modifier.weight(1f, fill = false).padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item { FeedbackDetailItem(d.feedback, cardBg)(this) }
            items(d.replies.size) { replyContent(this, it) }
        }
        Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(reply.value, { reply.value = it }, Modifier.weight(1f), placeholder = { Text(t("reply_placeholder")) })
            // Enabled only for non-blank input. The text is trimmed and captured before launching,
            // so later edits to the field do not change what is sent.
            TextButton(enabled = reply.value.isNotBlank(), onClick = {
                val text = reply.value.trim()
                scope.launch {
                    // After a reply succeeds, the field and error are cleared and the thread is
                    // fetched again. If that refetch fails, the old detail d is kept, so the new
                    // reply is not shown until the next load.
                    runCatching { ApiService.replyToFeedback(feedbackId, text) }.onSuccess {
                        reply.value = ""
                        error.value = ""
                        detail.value = runCatching { ApiService.fetchFeedbackDetail(feedbackId) }.getOrNull() ?: d
                    }.onFailure { error.value = it.message ?: t("send_failed") }
                }
            }) { Text(t("submit")) }
        }
    }
}

/** A feedback message; admin replies are tinted. */
@Composable
internal fun FeedbackChatBubble(
    content: String,
    nickname: String,
    createdAt: String,
    isAdmin: Boolean,
    cardBg: Color,
    images: List<String> = emptyList(),
) {
    // Admin messages use the primary colour at 12% alpha, and all others use the card background.
    Column(
        Modifier.fillMaxWidth().background(if (isAdmin) AppTheme.primary.copy(alpha = 0.12f) else cardBg, RoundedCornerShape(12.dp)).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Header line in the form "nickname · createdAt".
        Text("$nickname · $createdAt", style = MaterialTheme.typography.labelSmall)
        Text(content, style = MaterialTheme.typography.bodyMedium)
        // Each image URL is loaded asynchronously by Coil as a 120 dp square. The images stack
        // vertically in the column.
        images.forEach { AsyncImage(model = it, contentDescription = null, modifier = Modifier.size(120.dp)) }
    }
}

/** A feedback card in the list. */
@Composable
internal fun FeedbackCardView(item: ApiService.FeedbackItem, cardBg: Color, onClick: () -> Unit) {
    Column(Modifier.fillMaxWidth().background(cardBg, RoundedCornerShape(12.dp)).clickable(onClick = onClick).padding(12.dp)) {
        // Content is cut to two lines so cards stay compact.
        Text(item.content, style = MaterialTheme.typography.bodyMedium, maxLines = 2)
        // A missing reply count shows as 0.
        Text("${item.createdAt} · ${item.replyCount ?: 0}", style = MaterialTheme.typography.labelSmall)
        // The last reply line appears only when the item has one.
        item.lastReply?.let { Text(it, style = MaterialTheme.typography.bodySmall, maxLines = 1) }
    }
}

/** New feedback: text, contact and an optional image; onSubmitted after the server took it. */
@Composable
internal fun FeedbackFormSheet(appState: AppState, isDark: Boolean, onSubmitted: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val content = remember { mutableStateOf("") }
    // The contact field starts with the user's email and can be edited.
    val contact = remember { mutableStateOf(appState.userEmail) }
    val images = remember { mutableStateOf<List<FeedbackImageItem>>(emptyList()) }
    val error = remember { mutableStateOf("") }
    // Lets the user pick several images. The chosen URIs are handed to ReadPickedUris on the IO
    // dispatcher together with the images holder.
    val picker = androidx.activity.compose.rememberLauncherForActivityResult(androidx.activity.result.contract.ActivityResultContracts.GetMultipleContents()) { uris ->
        scope.launch(kotlinx.coroutines.Dispatchers.IO) { ReadPickedUris(uris, context, images)(this) }
    }
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(t("feedback"), style = MaterialTheme.typography.titleMedium)
        OutlinedTextField(content.value, { content.value = it }, Modifier.fillMaxWidth(), minLines = 4)
        OutlinedTextField(contact.value, { contact.value = it }, Modifier.fillMaxWidth(), label = { Text(t("email")) }, singleLine = true)
        // Picked images show as 64 dp thumbnails in one row.
        Row { images.value.forEach { androidx.compose.foundation.Image(it.bitmap, null, Modifier.size(64.dp)) } }
        TextButton(onClick = { picker.launch("image/*") }) { Text("+ Image") }
        if (error.value.isNotEmpty()) Text(error.value, color = MaterialTheme.colorScheme.error)
        Button(enabled = content.value.isNotBlank(), onClick = {
            scope.launch {
                runCatching {
                    // Images upload one after another in list order. If any upload throws,
                    // submitFeedback is never called and the message goes to error.
                    val urls = images.value.map { ApiService.uploadFeedbackImage(it.data, "jpg") }
                    // Content and contact are trimmed before sending. onSubmitted runs only after
                    // submitFeedback returns without throwing.
                    ApiService.submitFeedback(content.value.trim(), contact.value.trim(), images = urls)
                }
                    .onSuccess { onSubmitted() }.onFailure { error.value = it.message ?: t("send_failed") }
            }
        }) { Text(t("submit")) }
    }
}
