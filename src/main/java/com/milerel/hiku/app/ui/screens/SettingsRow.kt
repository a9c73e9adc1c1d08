/*
 * Builds the rows that settings lists are made of. Both SettingsRow overloads end in the Painter
 * version, which lays out a fixed-size icon, a title that takes the spare width, and an optional
 * trailing subtitle and chevron. SettingsFormRow gives the same padded, tappable frame but leaves
 * the content to the caller. AccountSettingsRowContent has the RowScope receiver that this content
 * lambda provides, which its weight modifier needs.
 */
package com.milerel.hiku.app.ui.screens

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.t
import com.milerel.hiku.app.ui.theme.AppTheme

/** One settings row: icon, title, optional subtitle at the trailing edge and chevron. */
@Composable
internal fun SettingsRow(
    icon: Painter,
    title: String,
    subtitle: String? = null,
    subtitleColor: Color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
    showChevron: Boolean = false,
    onClick: (() -> Unit)? = null,
) {
    // The clickable modifier is added only when onClick is given, so a display-only row gets no
    // ripple or click semantics. It comes before the padding, so the whole padded area reacts to
    // taps.
    Row(
        Modifier.fillMaxWidth().then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, Modifier.size(20.dp))
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the title all the width that the icon, subtitle and chevron leave,
        // which pushes those two to the trailing edge.
        Text(title, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
        if (subtitle != null) Text(subtitle, style = MaterialTheme.typography.labelMedium, color = subtitleColor)
        if (showChevron) Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, Modifier.size(18.dp))
    }
}

/**
 * Lets callers pass a Material icon vector. rememberVectorPainter turns it into a Painter that is
 * kept across recompositions, and every other argument is passed on unchanged.
 */
@Composable
internal fun SettingsRow(
    icon: ImageVector,
    title: String,
    subtitle: String? = null,
    subtitleColor: Color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
    showChevron: Boolean = false,
    onClick: (() -> Unit)? = null,
) = SettingsRow(rememberVectorPainter(icon), title, subtitle, subtitleColor, showChevron, onClick)

/** A tappable form row whose content is the caller's. */
@Composable
internal fun SettingsFormRow(onClick: () -> Unit, iconContent: @Composable RowScope.() -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        content = iconContent,
    )
}

/** Avatar and nickname in the account form. */
@Composable
internal fun RowScope.AccountSettingsRowContent(appState: AppState, nickname: MutableState<String>) {
    // The avatar is decoded again on each recomposition. BitmapFactory returns null for bytes it
    // cannot decode, so bad data falls back to the person icon, just as a missing avatar does.
    val avatar = appState.avatarBytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
    Box(Modifier.size(20.dp).clip(CircleShape).background(AppTheme.primary), contentAlignment = Alignment.Center) {
        if (avatar != null) Image(avatar.asImageBitmap(), null, Modifier.size(20.dp), contentScale = ContentScale.Crop)
        else Icon(Icons.Outlined.Person, null, Modifier.size(14.dp), tint = Color.White)
    }
    Spacer(Modifier.width(12.dp))
    Text(t("nickname"), style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
    // Reads the nickname state's current value, so any write to that state redraws this text.
    Text(nickname.value, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f))
}
