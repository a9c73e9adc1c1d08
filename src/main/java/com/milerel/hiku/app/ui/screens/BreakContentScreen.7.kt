/*
 * Renders a sheet of brake effects as two-column tiles and tracks which one is selected. The
 * selection starts from the device's saved lastBrakeIndex and is held in a remembered int state.
 * Each tile's click passes its index, that state and the device id to selectBrakeMode. The
 * selected tile gets a gradient from brakeColorSets, a brighter and thicker border, and larger
 * white text. Unselected tiles share one flat fill chosen by isActive.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.device.brakeEffects
import com.milerel.hiku.app.device.loadDeviceParams
import com.milerel.hiku.app.t
import com.milerel.hiku.app.ui.theme.AppTheme

// Brake mode picker sheet: lays out the brake effects in rows of two selectable tiles.
@Composable
fun BrakeModePickerSheet(deviceId: String, appState: AppState, isActive: Boolean) {
    // The value is read but never used; if language is Compose state, this read makes the sheet
    // recompose when it changes, so the t(...) labels refresh.
    appState.language
    // Fill for unselected tiles only: the active control background when isActive, otherwise the
    // inactive card background.
    val controlBg = if (isActive) AppTheme.controlBg(true) else AppTheme.cardBg(false)
    // Keyed on deviceId, so the saved index is loaded again when a different device uses this slot.
    val sel = remember(deviceId) {
        // If the saved index matches no position in brakeEffects, for example a negative value, no
        // tile shows as selected until one is clicked.
        mutableIntStateOf(loadDeviceParams(deviceId).lastBrakeIndex)
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp)
            .padding(top = 8.dp, bottom = 32.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        SheetTitle(t("brake_mode"))
        Spacer(Modifier.height(4.dp))
        val effects = brakeEffects
        // With five effects this yields rows of sizes 2, 2 and 1; the short last row is handled
        // below.
        val rows = effects.chunked(2)
        rows.forEach { row ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                row.forEach { be ->
                    val globalIdx = effects.indexOf(be)
                    val isSel = sel.intValue == globalIdx
                    // The modulo cycles the colour sets: with three sets, effect index 4 uses set
                    // 1.
                    val colorPair = brakeColorSets[globalIdx % brakeColorSets.size]
                    // A gradient between two identical colours gives a flat fill, so both branches
                    // yield a Brush for background().
                    val tileBg = if (isSel) Brush.linearGradient(colorPair)
                                 else Brush.linearGradient(listOf(controlBg, controlBg))
                    val borderColor = if (isSel) Color.White.copy(alpha = 0.35f)
                                      else MaterialTheme.colorScheme.outline.copy(alpha = 0.3f)
                    val borderW = if (isSel) 1.5.dp else 1.dp
                    // weight(1f) splits the row width equally between tiles; clip comes before
                    // background so the fill follows the rounded corners.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(80.dp)
                            .clip(RoundedCornerShape(20.dp))
                            .background(tileBg)
                            .border(borderW, borderColor, RoundedCornerShape(20.dp))
                            .clickable { selectBrakeMode(globalIdx, sel, deviceId) },
                        contentAlignment = Alignment.Center,
                    ) {
                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                        ) {
                            Text(
                                text = be.localizedName,
                                color = if (isSel) Color.White
                                        else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
                                fontSize = if (isSel) 16.sp else 14.sp,
                                fontWeight = if (isSel) FontWeight.SemiBold else FontWeight.Medium,
                            )
                            // The secondary label shows the Zh name when isEnglish() is true and
                            // the En name otherwise.
                            Text(
                                text = if (appState.isEnglish()) be.localizedNameZh
                                       else be.localizedNameEn,
                                color = if (isSel) Color.White.copy(alpha = 0.7f)
                                        else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.45f),
                                fontSize = 11.sp,
                            )
                        }
                    }
                }
                // A lone tile in the last row would otherwise take the full width; this weighted
                // spacer keeps it at half width, matching the tiles above.
                if (row.size == 1) Spacer(Modifier.weight(1f))
            }
        }
    }
}
