/*
 * Lays out one centered row of supporter pills, each an avatar and a nickname, followed by a
 * tappable "+N" pill for supporters left out. The invoke composable reads the shared supporter
 * list and measures nicknames with the supplied TextMeasurer and Density. It compares the total
 * with the enclosing BoxWithConstraints width to choose four or three pills, then emits them.
 * Tapping "+N" sets the shared showSupportersSheet state to true.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.milerel.hiku.app.network.ApiService

/**
 * Both MutableState values are held by reference, so reading ideaSupporters during composition and
 * writing showSupportersSheet on click act on state the constructor's caller also holds.
 */
internal class IdeaDetailSheetSupporters(
    private val ideaSupporters: MutableState<List<ApiService.SupporterUser>>,
    private val textMeasurer: TextMeasurer,
    private val nickStyle: TextStyle,
    private val density: Density,
    private val avatarColors: List<Color>,
    private val showSupportersSheet: MutableState<Boolean>
) {

    /**
     * As an operator invoke, an instance is called like a composable function from inside a
     * BoxWithConstraints content lambda, which supplies the scope.
     */
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        // The incoming maximum width constraint, against which the estimated row width is
        // compared.
        val maxW = scope.maxWidth
                        // Pills: avatar(22dp) + gap(4dp) + nick + paddingStart(3) + paddingEnd(8) = ~37dp + nick width
                        fun naturalWidth(u: ApiService.SupporterUser): Dp {
                            val nw = with(density) {
                                // A null nickname is measured as an empty string, the same
                                // fallback the pill's Text uses.
                                textMeasurer.measure(AnnotatedString(u.nickname ?: ""), nickStyle, maxLines = 1).size.width.toDp()
                            }
                            // The 37dp added matches the pill's start padding, avatar size,
                            // spacedBy gap and end padding used below.
                            return nw + (3.dp + 22.dp + 4.dp + 8.dp)
                        }
                        // Sum of the first n pill widths plus the 6dp gaps between them
                        fun pillsWidth(pills: List<Dp>, n: Int): Dp {
                            if (n <= 0) return 0.dp
                            val w = pills.take(n).fold(0.dp) { acc, p -> acc + p }
                            // The gaps counted are n - 1 even when the list holds fewer than n
                            // widths, so the sum for four is at least the 18dp of three gaps.
                            return w + 6.dp * (n - 1)
                        }
                        fun morePillWidth(remaining: Int): Dp {
                            val tw = with(density) {
                                textMeasurer.measure(AnnotatedString("+$remaining"), nickStyle, maxLines = 1).size.width.toDp()
                            }
                            // 20dp matches the 10dp horizontal padding on each side of the "+N"
                            // Box.
                            return tw + 20.dp // pill padding
                        }
                        // At most four pills are ever shown, so only the first four nicknames are
                        // measured.
                        val pills = ideaSupporters.value.take(4).map { naturalWidth(it) }
                        // Starts as the total supporter count and is reduced below to the number
                        // not shown.
                        var moreCount = ideaSupporters.value.size
                        // Show 4 pills if they fit together with the "+N" pill, otherwise 3
                        val shownCount: Int
                        // Example: 10 supporters whose four pills measure 60dp each give 240 + 18
                        // = 258dp, and a "+6" pill of 27dp plus a 6dp gap brings the total to
                        // 291dp. That fits in 320dp, so four pills and "+6" are shown; otherwise
                        // three pills and "+7" are shown.
                        if (pillsWidth(pills, 4) + (if (moreCount > 4) morePillWidth(moreCount - 4) + 6.dp else 0.dp) <= maxW) {
                            // With fewer than four supporters this goes negative, for example 2 -
                            // 4 = -2, which hides the "+N" pill at the check below.
                            moreCount -= 4
                            shownCount = 4
                        } else {
                            // maxOf keeps the count at zero when there are three or fewer
                            // supporters.
                            moreCount = maxOf(0, moreCount - 3)
                            shownCount = 3
                        }
                        val shownItems = ideaSupporters.value.take(shownCount)
                        // 将所有显示项整体居中
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally)
                        ) {
                                shownItems.forEach { supporter ->
                                    Row(
                                        modifier = Modifier
                                            .height(28.dp)
                                            .clip(CircleShape)
                                            .background(MaterialTheme.colorScheme.onSurface.copy(alpha = 0.10f))
                                            .padding(start = 3.dp, end = 8.dp),
                                        verticalAlignment = Alignment.CenterVertically,
                                        horizontalArrangement = Arrangement.spacedBy(4.dp)
                                    ) {
                                        // The 22dp avatar size matches the one assumed in
                                        // naturalWidth.
                                        IdeaAvatarView(supporter.avatarUrl, supporter.nickname, 22.dp, avatarColors)
                                        Text(
                                            text = supporter.nickname ?: "",
                                            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
                                            fontSize = 11.sp,
                                            maxLines = 1
                                        )
                                    }
                                }
                                // The "+N" pill appears only when some supporters are hidden.
                                // Because clickable comes before padding, the whole pill, padding
                                // included, responds to taps.
                                if (moreCount > 0) {
                                    Box(
                                        modifier = Modifier
                                            .height(28.dp)
                                            .clip(CircleShape)
                                            .background(MaterialTheme.colorScheme.onSurface.copy(alpha = 0.10f))
                                            .clickable { showSupportersSheet.value = true }
                                            .padding(horizontal = 10.dp),
                                        contentAlignment = Alignment.Center
                                    ) {
                                        Text("+$moreCount", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f), fontSize = 11.sp)
                                    }
                                }
                        }

    }
}
