/*
 * Shows a full-height sheet listing either the popular modes or up to ten of the user's favorite
 * shared modes, with a centered title above a list that fills the rest. For favorites, it keeps a
 * playing flag and a current index in remembered state, and a bottom play bar reads and updates
 * that state. On open, that state copies a connected device that is already cycling favorites, and
 * on leaving composition the sheet sends a favorite command over BLE. Row taps open the mode,
 * while heart taps toggle a favorite only in the popular view, capped at ten.
 */
package com.milerel.hiku.app.ui.screens

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.ble.BleService
import com.milerel.hiku.app.t
import com.milerel.hiku.app.ui.theme.medium as action
import com.milerel.hiku.app.ui.theme.CardDark as cardDark
import com.milerel.hiku.app.ui.theme.CardLight as cardLight
import com.milerel.hiku.app.ui.theme.rememberHaptic
import com.milerel.hiku.app.ui.theme.SurfaceDark as surfaceDark
import com.milerel.hiku.app.ui.theme.SurfaceLight as surfaceLight
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// Sheet listing either the popular modes or the user's favorites, with a play bar for favorites.
@Composable
fun FavoritesDetailSheet(
    appState: AppState,
    isPopular: Boolean,
    isDark: Boolean,
    onDismiss: () -> Unit,
) {
    val surface = if (isDark) surfaceDark else surfaceLight
    val cardBg = if (isDark) cardDark else cardLight
    val listScope = rememberCoroutineScope()
    val haptics = rememberHaptic()
    // Favorites keep the order of sharedModes, not of myFavoriteIDs, and only the first ten
    // matches are kept. IDs with no matching shared mode drop out, so the list can be shorter than
    // the count in the title.
    val items = if (isPopular) appState.popularModes.toList()
        else appState.sharedModes.filter { appState.myFavoriteIDs.contains(it.id) }.take(10)
    // The flag and index live here and go to PlayButton with their setters, so the play bar and
    // the device sync below write the same state.
    val isPlaying = remember { androidx.compose.runtime.mutableStateOf(false) }
    val playIdx = androidx.compose.runtime.remember { androidx.compose.runtime.mutableIntStateOf(0) }
    // Pick up the play state from a device that is already cycling through favorites.
    androidx.compose.runtime.LaunchedEffect(Unit) {
        // The popular view has no play bar, so there is nothing to sync.
        if (isPopular) return@LaunchedEffect
        // Takes the first session whose device reports favCycling 1 and whose favorite source
        // matches the literal shown. That source is looked up by connected device id, or by an
        // empty string when there is none.
        val activeSess = com.milerel.hiku.app.ble.BleService.sessions.values
            .find { it.currentDeviceState?.favCycling == 1 && com.milerel.hiku.app.ble.BleService.favPlaySource(it.connectedDeviceId ?: "") == "aiwany" }
        if (activeSess != null) {
            val d = activeSess.currentDeviceState ?: return@LaunchedEffect
            isPlaying.value = true
            // Clamps the device index into the list. With 3 items, a favIdx of 5 becomes 2; with
            // an empty list, maxOf keeps the range at 0..0, so the index is 0.
            playIdx.intValue = d.favIdx.coerceIn(0, maxOf(0, items.size - 1))
        }
    }
    // Keyed on Unit, so the dispose block runs once, when the sheet leaves composition.
    androidx.compose.runtime.DisposableEffect(Unit) {
        // The command goes out on a new IO scope because the composition's scopes are cancelled at
        // dispose. runCatching discards any failure.
        onDispose { if (!isPopular) CoroutineScope(Dispatchers.IO).launch { runCatching { BleService.sendFavoriteCommand(1) } } }
    }
    // The count is the size of myFavoriteIDs, not of the displayed items.
    val title = if (isPopular) t("popular") else "${t("my_favorites")}  ${appState.myFavoriteIDs.size}/10"
    val sheetH = LocalConfiguration.current.screenHeightDp.dp
    Column(
        modifier = Modifier
            .fillMaxSize()
            ,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Box(modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, bottom = 12.dp), contentAlignment = Alignment.Center) {
        Text(title, style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold),
            color = MaterialTheme.colorScheme.onSurface, textAlign = TextAlign.Center) }
    // weight(1f) gives this Box all the height below the title. The play bar is drawn inside it,
    // over the bottom of the list.
    Box(
        modifier = Modifier
            .weight(1f)
            .fillMaxWidth()
            ,
        contentAlignment = Alignment.TopStart
    ) {
        if (items.isEmpty()) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Icon(
                        imageVector = if (isPopular)
                            Icons.Filled.LocalFireDepartment
                        else Icons.Outlined.FavoriteBorder,
                        contentDescription = null,
                        modifier = Modifier.size(36.dp),
                        tint = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.45f)
                    )
                    Text(
                        if (isPopular) t("no_popular_modes_yet") else t("no_favorites_yet"),
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
                        style = MaterialTheme.typography.bodyMedium
                    )
                    Text(
                        if (isPopular) t("share_a_mode_to_get_started") else t("add_a_mode_to_add_it_here"),
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.35f),
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(bottom = if (isPopular) 20.dp else 110.dp)
            ) {
                // Keys are mode ids, so each id must appear only once in items, since LazyColumn
                // rejects duplicate keys.
                itemsIndexed(items, key = { _, m -> m.id }) { index, mode ->
                    val context = LocalContext.current
                    // This per-row scope shadows the sheet-level listScope. It is cancelled when
                    // the row leaves composition, along with any pending favorite request.
                    val listScope = rememberCoroutineScope()
                    PopularModeRow(
                        mode = mode,
                        rankLabel = if (isPopular) "${index + 1}" else "-",
                        rankColor = null,
                        inFavorites = appState.myFavoriteIDs.contains(mode.id),
                        cardBg = cardBg,
                        onClick = {
                            if (isPopular) appState.requestOpenSharedMode(mode, "library")
                            else { haptics.action(); appState.requestOpenSharedMode(mode, "library") }
                        },
                        onHeartClick = {
                            if (isPopular) {
                                // Heart taps act only in the popular view; in the favorites view
                                // this lambda does nothing.
                                haptics.action()
                                listScope.launch {
                                    if (appState.myFavoriteIDs.contains(mode.id)) {
                                        // The local favorites and the mode's count change at
                                        // once; a failed request is queued for a later retry.
                                        appState.unfavoriteSharedMode(mode.id)
                                    } else {
                                        // The cap is checked against the favorites as they stand
                                        // when the coroutine runs. At ten or more, a toast is
                                        // shown and no request is made.
                                        if (appState.myFavoriteIDs.size >= 10) { Toast.makeText(context, t("favorites_full"), Toast.LENGTH_SHORT).show(); return@launch }
                                        appState.favoriteSharedMode(mode.id)
                                    }
                                }
                            }
                        }
                    )
                }
            }
            if (!isPopular) {
                // It is declared after the list, so it draws on top of it, with a 96% opaque
                // surface color behind the button.
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .background(surface.copy(alpha = 0.96f))
                        .padding(vertical = 16.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // PlayButton gets the displayed items and both setters, so its taps update the
                    // same isPlaying and playIdx that the device sync writes on open.
                    PlayButton(appState, items, isPlaying.value,
                        { isPlaying.value = it }, playIdx.intValue, { playIdx.intValue = it }, FavoritesDetailSheetSendItem())
                }
            }
        }
    } // end list Box
    } // end sheet column
}
