/*
 * Shows a "what's new" bottom sheet that can only be closed through its Continue button, and picks
 * localized strings for it by the current language. WhatsNewSheet creates a sheet state that
 * refuses the Hidden value and hosts WhatsNewBody. The body lays out a fixed-height column: a
 * scrollable, vertically centered area holding the title block and one FeatureCard per provider
 * item, then a Continue button pinned below it. Each block is wrapped in WhatsNewEntrance with its
 * own delay, so the title, the cards and the button fade and slide in one after another. Continue
 * calls the caller's onDismiss.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.currentLanguage
import com.milerel.hiku.app.ui.components.SFSymbolIcon
import com.milerel.hiku.app.ui.theme.AppTheme
import com.milerel.hiku.app.ui.theme.cardIconCornerRadius
import kotlinx.coroutines.delay

/**
 * 「本版本更新」底部弹窗。
 */

/** 当前语言下取本地化字符串（无对应语言时回退 en，再回退首个可用值） */
internal fun Map<String, String>.localized(): String {
    // The map must be non-empty: when no key matches, the lookup ends at values.first(), which
    // throws on an empty map.
    val lang = currentLanguage
    // Lookup order is the exact language, then "zh" only when the language is "zh-TW", then "en",
    // then the first value in map order. For example, with language "zh-TW" and keys {zh, en}, the
    // zh text is returned; with language "fr" and keys {ja, de}, the ja or de value is returned,
    // whichever the map yields first.
    return this[lang]
        ?: (if (lang == "zh-TW") this["zh"] else null)
        ?: this["en"]
        ?: values.first()
}

// ===== 宿主：通过统一的 AppModalBottomSheet 弹出 =====
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
fun WhatsNewSheet(
    appState: AppState,
    isDark: Boolean,
    onDismiss: () -> Unit
) {
    // 不允许放手隐藏 —— 只能点「Continue」关闭
    val sheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
        confirmValueChange = { it != SheetValue.Hidden }
    )

    // The empty dismiss handler means a dismiss request never reaches onDismiss. Together with
    // confirmValueChange refusing Hidden, only the Continue button closes the sheet.
    AppModalBottomSheet(
        onDismissRequest = {},
        sheetState = sheetState,
        isDarkTheme = isDark,
        containerColor = AppTheme.cardBg(isDark)
    ) {
        // The version is read each time this content composes, and the caller's onDismiss becomes
        // the Continue action.
        WhatsNewBody(isDark = isDark, version = WhatsNewProvider.currentVersion(), onContinue = onDismiss)
    }
}

// ===== 内容：标题 + 功能卡片列表 + 固定在底部的「Continue」 =====
@Composable
private fun WhatsNewBody(
    isDark: Boolean,
    version: String,
    onContinue: () -> Unit
) {
    // 内容滚动到顶部时主动拦截下拉滚动，让弹窗无法被拖动、也无法下滑关闭
    val scrollState = androidx.compose.foundation.rememberScrollState()
    // Remembered without keys, so the connection is created once and keeps reading the same
    // remembered scrollState.
    val blockDismissConnection = androidx.compose.runtime.remember {
        object : androidx.compose.ui.input.nestedscroll.NestedScrollConnection {
            override fun onPreScroll(
                available: androidx.compose.ui.geometry.Offset,
                source: androidx.compose.ui.input.nestedscroll.NestedScrollSource
            ): androidx.compose.ui.geometry.Offset {
                // 内容已在顶部还想往下拖 → 全部吃掉，不往外层传递
                return if (available.y > 0f && scrollState.value == 0)
                    // Reporting the whole downward delta as consumed leaves nothing for the list
                    // or the sheet. For example, a 30px pull at the top is eaten entirely. Upward
                    // drags, and any drag once the list has scrolled, return Zero and behave
                    // normally.
                    androidx.compose.ui.geometry.Offset(0f, available.y)
                else androidx.compose.ui.geometry.Offset.Zero
            }
        }
    }
    // The height is in dp, so an 800dp-tall screen gives a 680dp sheet body.
    val screenHeightDp = LocalConfiguration.current.screenHeightDp

    // The body has a fixed height rather than wrapping its content, so the weighted middle area
    // gets whatever space the bottom button leaves.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            // 固定高度：屏幕高度的 85%
            .height((screenHeightDp * 0.85f).dp)
            .background(AppTheme.cardBg(isDark))
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // 中间内容区：内容短时在可用高度内垂直居中，内容多时被
        // maxHeight 封住 + 可滚动，绝不挤出区域。
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            propagateMinConstraints = false
        ) {
            // The order of modifiers matters here. nestedScroll sits outside verticalScroll, so it
            // sees each drag before the list does. heightIn comes after verticalScroll, so its
            // minimum is the visible height while the maximum stays unbounded. Without that
            // minimum, Arrangement.Center would have no spare space to center short content in.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .nestedScroll(blockDismissConnection)
                    .verticalScroll(scrollState)
                    // minHeight >= 父高度 → 内容短时填满、垂直 Center 居中；
                    // 内容多时不受约束、按自然高度增长 → 可滚动
                    .heightIn(min = maxHeight)
                    .padding(horizontal = 28.dp)
                    .padding(vertical = 28.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // 标题区：逐段错开播放发布动画
                WhatsNewEntrance(delayMillis = 0) {
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // Title, subtitle and version pill form one entrance block, so they appear
                        // together at delay 0.
                        Text(
                            text = WhatsNewProvider.sheetTitle.localized(),
                            color = AppTheme.textPrimary(isDark),
                            fontSize = 27.sp,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center,
                            lineHeight = 35.sp
                        )
                        Spacer(Modifier.height(10.dp))

                        // 副标题
                        Text(
                            text = WhatsNewProvider.sheetSubtitle.localized(),
                            color = AppTheme.textSecondary(isDark),
                            fontSize = 13.sp,
                            textAlign = TextAlign.Center,
                            lineHeight = 20.sp
                        )
                        Spacer(Modifier.height(10.dp))

                        // 版本号 pill
                        Box(
                            modifier = Modifier
                                .clip(CircleShape)
                                .background(AppTheme.primary.copy(alpha = 0.12f))
                                .padding(horizontal = 9.dp, vertical = 5.dp)
                        ) {
                            // The pill shows the version with a "v" prefix, so "2.1" is displayed
                            // as "v2.1".
                            Text(
                                text = "v${version}",
                                color = AppTheme.primary,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.SemiBold,
                                lineHeight = 14.sp
                            )
                        }
                    }
                }

                // The gap before the first card sits outside any entrance wrapper, so it takes up
                // space from the first frame.
                Spacer(Modifier.height(44.dp))

                // 功能卡片列表：每张逐个错开出现
                WhatsNewProvider.items.forEachIndexed { index, item ->
                    if (index > 0) Spacer(Modifier.height(34.dp))
                    // Each card's delay is 70ms times its position plus one: 70, 140, 210 and so
                    // on. The button's fixed 260ms means that with four or more items, the later
                    // cards start after the button has begun appearing.
                    WhatsNewEntrance(delayMillis = (index + 1) * 70) {
                        FeatureCard(item = item, isDark = isDark)
                    }
                }
            }
        }

        // 固定在底部的「Continue」—— 不随内容滚动；留一点间隙与内容分开
        WhatsNewEntrance(delayMillis = 260) {
            // 自绘圆角胶囊按钮
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp)
                    .padding(top = 20.dp, bottom = 6.dp)
                    .height(52.dp)
                    .clip(CircleShape)
                    .background(
                        Brush.linearGradient(
                            colors = listOf(
                                AppTheme.primary,
                                AppTheme.primaryLight
                            )
                        )
                    )
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = LocalIndication.current,
                        role = Role.Button,
                        onClick = onContinue
                    ),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = WhatsNewProvider.sheetCTA.localized(),
                    color = Color.White,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
}

// ===== 发布动画：延迟后交错淡入滑入 =====
@Composable
private fun WhatsNewEntrance(
    delayMillis: Int,
    content: @Composable () -> Unit
) {
    // Each entrance keeps its own progress, from 0 (hidden) to 1 (shown), and it survives
    // recomposition.
    val progress = remember { Animatable(0f) }

    // Keyed on Unit, the effect runs once when the block enters composition, so recomposition does
    // not replay the animation.
    LaunchedEffect(Unit) {
        delay(delayMillis.toLong())
        // The animation lasts 450ms. A block with a 260ms delay therefore finishes about 710ms
        // after it first appears.
        progress.animateTo(1f, animationSpec = tween(450, easing = FastOutSlowInEasing))
    }

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .graphicsLayer {
                // Alpha follows progress directly, so the block is fully transparent until its
                // delay has passed.
                alpha = progress.value
                // The block starts 12dp below its place and rises as progress grows. At progress
                // 0.5 it is 6dp low; on a density-3 screen that is 18px instead of 36px.
                translationY = 12.dp.toPx() * (1f - progress.value)
            }
    ) { content() }
}

// ===== 功能卡片：彩色图标 squircle + 标题 + 描述 =====
@Composable
private fun FeatureCard(item: WhatsNewItem, isDark: Boolean) {
    // Top alignment keeps the icon level with the title when the description wraps onto several
    // lines.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // 彩色图标 squircle
        Box(
            modifier = Modifier
                .size(44.dp)
                .clip(RoundedCornerShape(cardIconCornerRadius.dp))
                .background(item.color.copy(alpha = 0.1f)),
            contentAlignment = Alignment.Center
        ) {
            // The 26dp glyph sits in a 44dp tile, leaving 9dp on each side. It uses the item color
            // at full strength, while the tile behind it uses the same color at 10% alpha.
            SFSymbolIcon(item.icon, 26.dp, tint = item.color)
        }

        Spacer(Modifier.width(16.dp))

        // 标题 + 描述：按本地化文本高度自适应，长文本自然换行
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The weighted column takes the width left after the 44dp icon and the 16dp gap, so
            // long text wraps instead of pushing the row wider.
            Text(
                text = item.localizedTitle,
                color = AppTheme.textPrimary(isDark),
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 22.sp
            )
            Spacer(Modifier.height(7.dp))
            Text(
                text = item.localizedDetail,
                color = AppTheme.textSecondary(isDark),
                fontSize = 14.sp,
                lineHeight = 23.sp
            )
        }
    }
}
