/*
 * Renders a compact row of circular avatars: one for the reporter, then the first few user
 * avatars, overlapping one another. Each avatar is a 22dp box that stacks a gray circle, a
 * surface-coloured ring and a white person icon, then draws the image on top once it loads, so the
 * placeholder shows until then. Relative paths are turned into full URLs through backendUrl, and
 * absolute ones are used as they are.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Draws the reporter avatar followed by up to five overlapping user avatars,
// each on a gray circle with a placeholder person icon underneath.
@Composable
fun AvatarCluster(reporterAvatar: String?, reporterName: String?, userAvatars: List<String>, color: Color) {
    // The negative spacing makes each 22dp avatar overlap its neighbour by 4dp. It also applies on
    // both sides of the spacer below, so the 10dp spacer leaves only a 2dp gap (10 - 4 - 4).
    Row(
        horizontalArrangement = Arrangement.spacedBy((-4).dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Add reporter placeholder logo and optional image
        Box(
            modifier = Modifier.size(22.dp)
        ) {
            // Box children draw in order, so this gray circle is the bottom layer and everything
            // after it paints over it.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clip(CircleShape)
                    .background(Color.Gray)
            )
            Box(
                modifier = Modifier.fillMaxSize()
                    .clip(CircleShape)
                    .border(2.dp, MaterialTheme.colorScheme.surface, CircleShape)
            )
            Icon(
                imageVector = Icons.Filled.Person,
                contentDescription = null,
                modifier = Modifier.size(10.dp).align(Alignment.Center),
                tint = Color.White
            )
            // A null or empty reporter path skips the image, leaving only the gray placeholder
            // with its icon.
            if (!reporterAvatar.isNullOrEmpty()) {
                com.milerel.hiku.app.ui.components.CachedAvatarImage(
                    if (reporterAvatar.startsWith("http")) reporterAvatar else com.milerel.hiku.app.network.backendUrl("https://www.avatars.example$reporterAvatar"),
                    null,
                    Modifier
                        .size(22.dp)
                        .clip(CircleShape)
                )
            }
        }

        // Add space between reporter and regular avatars
        Spacer(modifier = Modifier.width(10.dp))

        // With five users the row is 22 + 2 + 5×22 − 4×4 = 118dp wide. An empty list shows only
        // the reporter.
        userAvatars.take(5).forEach { avatar ->
            Box(
                modifier = Modifier.size(22.dp)
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .clip(CircleShape)
                        .background(Color.Gray)
                )
                Box(
                    modifier = Modifier.fillMaxSize()
                        .clip(CircleShape)
                        .border(2.dp, MaterialTheme.colorScheme.surface, CircleShape)
                )
                Icon(
                    imageVector = Icons.Filled.Person,
                    contentDescription = null,
                    modifier = Modifier.size(10.dp).align(Alignment.Center),
                    tint = Color.White
                )
                // Unlike the reporter, entries are not checked for emptiness, so every entry gets
                // an image. Any value not starting with "http" is appended to the base string
                // before going through backendUrl.
                val avatarUrl = if (avatar.startsWith("http")) avatar else com.milerel.hiku.app.network.backendUrl("https://www.avatars.example$avatar")
                com.milerel.hiku.app.ui.components.CachedAvatarImage(
                    avatarUrl,
                    null,
                    Modifier
                        .size(22.dp)
                        .clip(CircleShape)
                )
            }

        }
    }
}
