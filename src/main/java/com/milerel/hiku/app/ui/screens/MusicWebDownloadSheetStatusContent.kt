/*
 * Draws the download status toast from a shared string state. Only the exact value "downloading"
 * shows the spinner; any other value counts as finished and is shown with a "saved:" prefix
 * stripped. The state is only read here, so callers switch it to change what the toast shows.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.milerel.hiku.app.t
import com.milerel.hiku.app.ui.theme.softGreen

// Floating toast with either a spinner (downloading) or a green check + filename.
@Composable
internal fun AnimatedVisibilityScope.MusicWebDownloadSheetStatusContent(downloadStatus: MutableState<String>) { Row(modifier = Modifier.clip(RoundedCornerShape(50)).background(Color.Black.copy(alpha=0.78f)).padding(horizontal=18.dp, vertical=11.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) { if (downloadStatus.value == "downloading") {
                // No progress value is given, so the spinner runs until the status string changes.
                CircularProgressIndicator(modifier=Modifier.size(14.dp), color=Color.White, strokeWidth=2.dp)
                Text(t("downloading") + "…", color=Color.White, fontSize=14.sp, fontWeight = androidx.compose.ui.text.font.FontWeight.Medium) } else {
                // This branch takes every value other than exactly "downloading", so a status
                // without the "saved:" prefix still gets the check icon.
                Icon(Icons.Filled.CheckCircle, null, Modifier.size(16.dp), tint = softGreen)
                // removePrefix returns the string unchanged when the prefix is missing, so
                // "saved:song.mp3" shows as "song.mp3". maxLines = 1 and the 240dp width cap keep
                // a long name from widening the pill.
                Text(downloadStatus.value.removePrefix("saved:"), color=Color.White, fontSize=13.sp, fontWeight = androidx.compose.ui.text.font.FontWeight.Medium, maxLines=1, modifier=Modifier.widthIn(max=240.dp)) } } }
