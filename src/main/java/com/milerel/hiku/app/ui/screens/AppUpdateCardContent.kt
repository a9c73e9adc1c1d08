/*
 * Renders the content of the app update card: a header image that fades out at its bottom, a logo
 * tile with shimmer and orbit layers, a version pill, a scrollable message area and two buttons.
 * Both buttons go through closeAppUpdatePrompt, which shares three caller-owned MutableState
 * flags. It reads isClosing to ignore repeated taps, clears isCardVisible at once and clears
 * isPresented only after AnimDuration, before the chosen callback runs. The scale argument divides
 * the version and "later" font sizes and is passed on to the fire particles.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.milerel.hiku.app.R
import com.milerel.hiku.app.ui.theme.AppTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
internal fun AppUpdateCardContent(
    isDark: Boolean,
    version: String,
    scope: CoroutineScope,
    onUpdate: () -> Unit,
    onLater: () -> Unit,
    isClosing: MutableState<Boolean>,
    isCardVisible: MutableState<Boolean>,
    isPresented: MutableState<Boolean>,
    scale: Float
) {
    // The shadow comes before the clip so it is drawn outside the rounded outline. The clickable
    // with no indication and an empty handler consumes taps on the card body, so they do not reach
    // composables underneath it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .shadow(30.dp, RoundedCornerShape(36.dp), clip = false)
            .clip(RoundedCornerShape(36.dp))
            .background(AppTheme.cardBg(isDark))
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null
            ) {}
    ) {
        // The header is fixed at 268dp. clipToBounds keeps the cropped image, the particles and
        // the orbit inside it.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(268.dp)
                .clipToBounds(),
            contentAlignment = Alignment.Center
        ) {
            // Offscreen compositing makes the DstIn gradient mask only this image's own layer, not
            // the card drawn beneath it. The image is fully opaque down to 73% of its height and
            // transparent from 98.5%. At 268dp that is a fade from about 195.6dp to about 264dp.
            Image(
                painter = painterResource(R.drawable.app_update_header),
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
                    .drawWithContent {
                        drawContent()
                        // With DstIn, the content already drawn keeps its pixels scaled by the
                        // gradient's alpha, so the white stops keep the image and the transparent
                        // stops erase it.
                        drawRect(
                            brush = Brush.verticalGradient(
                                0f to Color.White,
                                0.73f to Color.White,
                                0.985f to Color.Transparent,
                                1f to Color.Transparent
                            ),
                            blendMode = BlendMode.DstIn
                        )
                    },
                contentScale = ContentScale.Crop
            )
            // matchParentSize sizes the particles to the header box after it is measured, without
            // changing that box's size.
            AppUpdateHeaderParticles(Modifier.matchParentSize())
            // The logo tile is 88dp. The shadow is drawn before the clip, and the border uses the
            // same 22dp radius so it follows the clipped outline.
            Box(
                modifier = Modifier
                    .size(88.dp)
                    .shadow(
                        elevation = 16.dp,
                        shape = RoundedCornerShape(22.dp),
                        clip = false
                    )
                    .clip(RoundedCornerShape(22.dp))
                    .border(
                        width = 1.5.dp,
                        brush = Brush.linearGradient(
                            listOf(
                                Color.Cyan,
                                Color(0xFF1478FF),
                                Color(0xFFC146FF)
                            )
                        ),
                        shape = RoundedCornerShape(22.dp)
                    )
            ) {
                Image(
                    painter = painterResource(
                        if (isDark) {
                            R.drawable.ic_logo_light
                        } else {
                            R.drawable.ic_logo_dark
                        }
                    ),
                    contentDescription = "Hiku",
                    modifier = Modifier.fillMaxSize()
                )
                // Passes this BoxScope so the shimmer can place itself within the clipped tile.
                AppUpdateLogoShimmer(this)
            }
            // The orbit is a sibling of the tile, not a child, so the tile's rounded clip does not
            // cut it. It has the same 88dp size and is centred by the header's contentAlignment.
            AppUpdateLogoOrbit(Modifier.size(88.dp))
            // The centred 88dp logo spans 90dp to 178dp of the 268dp header. A top padding of
            // 190dp therefore places the version pill 12dp below it.
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .padding(top = 190.dp),
                contentAlignment = Alignment.TopCenter
            ) {
                // The background and border come before the height and inner padding, so the pill
                // covers the padded text. The outer 24dp padding stays outside the pill. Dividing
                // by scale shrinks the text: at scale 1.25 a size becomes 0.8 of its value.
                Text(
                    text = "v$version",
                    modifier = Modifier
                        .padding(horizontal = 24.dp)
                        .background(AppTheme.primaryLight.copy(alpha = 0.48f), CircleShape)
                        .border(
                            width = 1.dp,
                            color = AppTheme.primaryLight.copy(alpha = 0.12f),
                            shape = CircleShape
                        )
                        .heightIn(min = 30.dp)
                        .wrapContentHeight(Alignment.CenterVertically)
                        .padding(
                            horizontal = 12.dp,
                            vertical = 4.dp
                        ),
                    color = Color.White.copy(alpha = 0.88f),
                    fontSize = AppTheme.DialogTypography.versionSize / scale,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = AppTheme.DialogTypography.versionLineHeight / scale,
                    maxLines = 1
                )
            }
        }
        // Content
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .padding(horizontal = 22.dp)
                .padding(top = 20.dp, bottom = 18.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // weight(1f) gives this box whatever height remains after the two buttons and the
            // paddings. clipToBounds hides anything that overflows it.
            BoxWithConstraints(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .clipToBounds()
            ) {
                AppUpdateBoxContent(isDark, scale)
            }

            // Update button
            val updateClick = remember(scope, onUpdate) {
                {
                    closeAppUpdatePrompt(scope, isClosing, isCardVisible, isPresented, onUpdate)
                }
            }
            // The container is transparent with zero content padding, so the visible pill colour
            // comes from the CircleShape background modifier at 80% of the width.
            Button(
                onClick = updateClick,
                modifier = Modifier
                    .fillMaxWidth(0.8f)
                    .padding(top = 24.dp)
                    .heightIn(min = 54.dp)
                    .background(
                        color = AppTheme.appUpdateAction,
                        shape = CircleShape
                    ),
                shape = CircleShape,
                colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent),
                contentPadding = PaddingValues(0.dp)
            ) {
                AppUpdateButtonContent(scale)
            }

            // Later button
            val laterClick = remember(scope, onLater) {
                {
                    closeAppUpdatePrompt(scope, isClosing, isCardVisible, isPresented, onLater)
                }
            }
            TextButton(
                onClick = laterClick,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp)
                    .heightIn(min = 42.dp)
            ) {
                AppUpdateTextButtonContent(isDark, scale)
            }
        }
    }
}

/**
 * The order matters. A call made while isClosing is already true returns at once, so a second tap
 * on either button does nothing. isCardVisible turns false immediately to start hiding the card.
 * isPresented turns false and action runs only after AnimDuration milliseconds, so the host keeps
 * the card composed while it animates out.
 */
private fun closeAppUpdatePrompt(
    scope: CoroutineScope,
    isClosing: MutableState<Boolean>,
    isCardVisible: MutableState<Boolean>,
    isPresented: MutableState<Boolean>,
    action: () -> Unit
) {
    if (isClosing.value) return
    isCardVisible.value = false
    isClosing.value = true
    // If scope is cancelled during the delay, isPresented stays true, action does not run, and
    // isClosing remains true.
    scope.launch {
        delay(AnimDuration.toLong())
        isPresented.value = false
        action()
    }
}

/**
 * The column takes 49.4% of the height it is given and scrolls vertically when its text is taller
 * than that.
 */
@Composable
private fun AppUpdateBoxContent(
    isDark: Boolean,
    scale: Float
) {
    Column(
        modifier = Modifier
            .clip(RectangleShape)
            .fillMaxHeight(0.494f)
            .fillMaxWidth()
            .verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The 64dp top spacer leaves room before the headline row.
        Spacer(Modifier.height(64.dp))
        // align(Alignment.Start) overrides the column's CenterHorizontally, so the rocket and
        // headline sit on the left.
        Row(
            modifier = Modifier
                .align(Alignment.Start)
                .padding(end = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            AppUpdateRocketGlyph(scale)
            Spacer(Modifier.width(10.dp))
            AppUpdateHeadline(isDark)
        }

        // The body is capped at three lines, with an ellipsis if longer.
        Text(
            text = stringResource(R.string.app_update_message_body),
            color = AppTheme.textPrimary(isDark).copy(alpha = 0.96f),
            fontSize = AppTheme.DialogTypography.bodySize,
            lineHeight = 18.sp,
            letterSpacing = 0.04.sp,
            softWrap = true,
            maxLines = 3,
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.Start,
            modifier = Modifier.padding(top = 6.dp)
        )

        // Pushes the credit line toward the bottom of the column when there is spare height.
        Spacer(Modifier.weight(1f))

        // The credit stays on a single line, drawn at 72% alpha.
        Text(
            text = stringResource(R.string.app_update_logo_credit),
            color = AppTheme.appUpdateCredit,
            fontSize = AppTheme.DialogTypography.creditSize,
            lineHeight = AppTheme.DialogTypography.creditLineHeight,
            softWrap = false,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier
                .padding(top = 8.dp, bottom = 6.dp)
                .alpha(0.72f)
        )
    }
}

/**
 * A 22dp box holds a 21dp rocket image, with the fire particles layered in the same box and
 * centred with it.
 */
@Composable
private fun AppUpdateRocketGlyph(scale: Float) {
    Box(
        modifier = Modifier.size(22.dp),
        contentAlignment = Alignment.Center
    ) {
        Image(
            painter = painterResource(R.drawable.app_update_rocket),
            contentDescription = null,
            modifier = Modifier.size(21.dp),
            contentScale = ContentScale.Fit
        )
        AppUpdateFireParticles(scale)
    }
}

/**
 * Emits three Texts straight into the caller's Row: prefix, pill and suffix, in that order. Each
 * is kept to one line with an ellipsis.
 */
@Composable
private fun AppUpdateHeadline(isDark: Boolean) {
    Text(
        text = stringResource(R.string.app_update_headline_prefix),
        color = AppTheme.primarySolid(isDark),
        fontSize = AppTheme.DialogTypography.buttonSize,
        fontWeight = FontWeight.Bold,
        softWrap = false,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis
    )
    // The badge background is applied at the fixed pill height before wrapContentHeight. The badge
    // therefore fills the whole pill while the text is centred vertically inside it.
    Text(
        text = stringResource(R.string.app_update_headline_pill),
        color = AppTheme.appUpdateAction,
        softWrap = false,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        modifier = Modifier
            .padding(horizontal = 4.dp)
            .height(AppUpdateHeadlinePillHeight)
            .background(AppTheme.appUpdateHeadlineBadge, RoundedCornerShape(AppUpdateHeadlinePillRadius))
            .wrapContentHeight(Alignment.CenterVertically)
            .padding(horizontal = 8.dp),
        fontSize = AppTheme.DialogTypography.buttonSize,
        lineHeight = AppTheme.DialogTypography.buttonLineHeight,
        fontWeight = FontWeight.Bold
    )
    Text(
        text = stringResource(R.string.app_update_headline_suffix),
        color = AppTheme.primarySolid(isDark),
        fontSize = AppTheme.DialogTypography.buttonSize,
        fontWeight = FontWeight.Bold,
        softWrap = false,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis
    )
}

/**
 * Centres a 17dp rocket and the update label in a row, with 16dp between them.
 */
@Composable
private fun AppUpdateButtonContent(scale: Float) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 22.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Image(
            painter = painterResource(R.drawable.app_update_rocket),
            contentDescription = null,
            modifier = Modifier.size(17.dp),
            contentScale = ContentScale.Fit
        )
        Text(
            text = stringResource(R.string.update),
            color = Color(0xFF807DEA),
            fontSize = AppTheme.DialogTypography.buttonSize,
            fontWeight = FontWeight.Bold,
            lineHeight = AppTheme.DialogTypography.buttonLineHeight,
            softWrap = false,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(
                start = 16.dp
            )
        )
    }
}

/**
 * The font size and line height are both the same "later" size divided by scale, so the line is
 * exactly as tall as the text.
 */
@Composable
private fun AppUpdateTextButtonContent(
    isDark: Boolean,
    scale: Float
) {
    Text(
        text = stringResource(R.string.app_update_maybe_later),
        color = AppTheme.appUpdateLater(isDark),
        fontSize = AppTheme.DialogTypography.later / scale,
        lineHeight = AppTheme.DialogTypography.later / scale,
        letterSpacing = 0.sp,
        fontWeight = FontWeight.SemiBold,
        softWrap = false,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        textAlign = TextAlign.Center
    )
}
