/*
 * Shows the user's own shared modes from appState.myCreations as a list of cards, or a centred
 * empty-state message when there are none. A header sits above a weighted area that takes the rest
 * of the height. Tapping a card puts its mode into selectedMode, and while that holder is non-null
 * a SplitActionDialog is drawn over the sheet. Dismissing or cancelling the dialog sets it back to
 * null. Confirming passes the same holder, the mode, the haptic handle, the coroutine scope and
 * appState to onModeSelected.
 */
package com.milerel.hiku.app.ui.screens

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
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Palette
import com.composables.icons.lucide.Play
import com.composables.icons.lucide.X
import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.network.SharedMode
import com.milerel.hiku.app.t
import com.milerel.hiku.app.ui.components.SFSymbolIcon
import com.milerel.hiku.app.ui.components.SplitActionDialog
import com.milerel.hiku.app.ui.theme.CardDark as cardDark
import com.milerel.hiku.app.ui.theme.CardLight as cardLight
import com.milerel.hiku.app.ui.theme.rememberHaptic
import com.milerel.hiku.app.ui.theme.AppTheme.softRed
import com.milerel.hiku.app.ui.theme.SurfaceDark as surfaceDark
import com.milerel.hiku.app.ui.theme.SurfaceLight as surfaceLight

@Composable
fun CreationsDetailSheet(appState: AppState, isDark: Boolean, onDismiss: () -> Unit) {
    // The dark or light palette is picked once per composition from isDark, so toggling the theme
    // recomposes with the other pair of colours.
    val bg = if (isDark) surfaceDark else surfaceLight
    val cardColor = if (isDark) cardDark else cardLight
    // toList gives itemsIndexed a plain List, taken fresh on each recomposition of this sheet.
    val creations = appState.myCreations.toList()
    val title = t("my_creations")
    // rememberCoroutineScope ties this scope to the sheet's time in composition, so any work
    // launched through it in onModeSelected is cancelled once the sheet leaves composition.
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    val haptic = rememberHaptic()
    // remember keeps the tapped mode across recompositions. Null means no dialog is shown, and a
    // non-null value both opens the dialog and tells it which mode the actions apply to.
    val selectedMode = remember { mutableStateOf<SharedMode?>(null) }
    val screenHeight = androidx.compose.ui.platform.LocalConfiguration.current.screenHeightDp
    val contentHeight = screenHeight.dp

    // fillMaxSize lets the weighted content box below claim all of the height the header does not
    // use.
    Column(
        modifier = androidx.compose.ui.Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Top header — centered sheet title.
        Box(
            modifier = androidx.compose.ui.Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, end = 16.dp, top = 0.dp, bottom = 12.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = title,
                style = androidx.compose.material3.MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold),
                color = MaterialTheme.colorScheme.onSurface,
                textAlign = TextAlign.Center,
            )
        }

        // Content — fills the remaining height.
        Box(
            modifier = androidx.compose.ui.Modifier
                .weight(1f)
                .fillMaxWidth(),
            contentAlignment = Alignment.TopStart,
        ) {
        // The empty check decides between the message and the list. An empty creations list shows
        // only the icon and two hint lines, so no card can be tapped and the dialog cannot open.
        if (creations.isEmpty()) {
            val emptyTitle = t("no_creations_yet")
            val emptyHint = t("share_a_mode_from_device_control")
            // Because this Box fills the weighted area, the message is centred in the space below
            // the header rather than on the whole screen.
            Box(
                modifier = androidx.compose.ui.Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // With contentDescription set to null, accessibility services skip the icon,
                    // which is purely decorative here.
                    SFSymbolIcon(
                        name = "sparkles",
                        contentDescription = null,
                        modifier = androidx.compose.ui.Modifier.size(36.dp),
                        tint = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.45f),
                    )
                    // The alpha steps of 0.45, 0.5 and 0.35 for the icon, title and hint make the
                    // hint the faintest of the three lines.
                    Text(
                        text = emptyTitle,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
                    )
                    Text(
                        text = emptyHint,
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.35f),
                    )
                }
            }
        } else {
            // The bottom content padding of 20dp lets the last card scroll clear of the sheet's
            // lower edge.
            LazyColumn(
                modifier = androidx.compose.ui.Modifier.fillMaxSize(),
                contentPadding = PaddingValues(bottom = 20.dp),
            ) {
                // Keying each item by mode.id keeps a card's identity stable when the list
                // changes. LazyColumn requires these keys to be unique, so two creations sharing
                // an id would fail at composition time. Each card passes isFavorite as false and
                // draws the mode's artwork from modeIndex in the primary colour.
                itemsIndexed(
                    items = creations,
                    key = { _, mode -> mode.id },
                ) { _, mode ->
                    CreationCard(
                        title = mode.displayName(),
                        isFavorite = false,
                        cardColor = cardColor,
                        onClick = {
                            selectedMode.value = mode
                        },
                        leading = {
                            // Mode artwork icon
                            com.milerel.hiku.app.ui.components.ModeArtworkIcon(mode.modeIndex, MaterialTheme.colorScheme.primary, Modifier.size(22.dp))
                        },
                    )
                }
            }
        }

        // Action dialog for the tapped creation.
        selectedMode.value?.let { mode ->
            SplitActionDialog(
                onDismiss = { selectedMode.value = null },
                icon = { Icon(Lucide.X, null, tint = softRed, modifier = Modifier.size(16.dp)) },
                title = { Icon(Lucide.Play, null, tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(20.dp)) },
                text = { Icon(Lucide.Palette, null, tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(16.dp)) },
                confirmContent = { Text(t("apply_to_devices")) },
                dismissContent = { Text(t("edit_mode")) },
                onConfirm = { onModeSelected(haptic, scope, selectedMode, mode, appState) },
                onCancel = { selectedMode.value = null },
                accentColor = softRed,
            )
        }
        } // end sized content wrapper
    }
}
