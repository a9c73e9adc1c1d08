/*
 * Shared Compose building blocks for screens and bottom sheets: press-feedback icon buttons, a
 * direction glyph, sheet titles and drag handles, a colour-ring swatch, and two entrance effects
 * driven by position or a spring. AppModalBottomSheet keeps Material's own container transparent
 * and paints its own translucent surface, capped in height. From inside the sheet's content it
 * calls FixSheetNavigationBar. That function locates the sheet's window and the host Activity's
 * window and lets both draw edge to edge behind transparent system bars. The other helpers are
 * independent and share no state.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogWindowProvider
import com.milerel.hiku.app.R
import com.milerel.hiku.app.ui.theme.AppTheme

/** Scale-on-press icon button */
@Composable
fun ScaleIconButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    size: Dp = 40.dp,
    pressedScale: Float = 0.88f,
    content: @Composable BoxScope.() -> Unit,
) {
    // One remembered source feeds both clickable and the pressed-state collector, so the scale
    // reacts only to this box's own touches.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    Box(
        modifier = modifier
            .size(size)
            .graphicsLayer {
                // isPressed is read inside the layer block, so a press only changes the drawn
                // scale. With the defaults, a 40dp button appears about 35.2dp wide while its
                // layout size stays 40dp.
                scaleX = if (isPressed) pressedScale else 1f
                scaleY = if (isPressed) pressedScale else 1f
            }
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick),
        contentAlignment = Alignment.Center,
        content = content,
    )
}

/** 轻量图标按钮 — minimumInteractiveComponentSize + LocalIndication */
@Composable
fun AppIconButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // Unlike ScaleIconButton, feedback here is the theme's LocalIndication, and the touch target
    // is padded up to Material's minimum interactive size.
    val interactionSource = remember { MutableInteractionSource() }
    Box(
        modifier = modifier
            .minimumInteractiveComponentSize()
            .clickable(
                interactionSource = interactionSource,
                indication = LocalIndication.current,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
        content = { content() },
    )
}

/** Direction icon — 0,1 rotated 90° left; 2 mirrored; 4,5 rotated 90° right; other values draw nothing */
@Composable
fun DirectionIcon(
    direction: Int,
    highlighted: Boolean,
    size: Dp = 20.dp,
    tint: androidx.compose.ui.graphics.Color = if (highlighted) MaterialTheme.colorScheme.onPrimary
        else MaterialTheme.colorScheme.onSurfaceVariant,
    modifier: Modifier = Modifier,
) {
    // Only the low three bits count, so values 0..7 are possible and 3, 6 and 7 fall to the early
    // return. For example, direction 9 masks to 1 and draws ic_dir_1 rotated -90°.
    val d = direction and 0x07
    val iconRes = when (d) {
        0 -> R.drawable.ic_dir_0
        1 -> R.drawable.ic_dir_1
        2 -> R.drawable.ic_dir_2
        4 -> R.drawable.ic_dir_4
        5 -> R.drawable.ic_dir_5
        else -> return
    }
    // Icons 4 and 5 are drawn 1.2× larger, so the default 20dp becomes 24dp.
    val displaySize = if (d == 4 || d == 5) size * 1.2f else size
    Icon(
        painter = painterResource(iconRes),
        contentDescription = null,
        modifier = modifier
            .size(displaySize)
            .graphicsLayer { when (d) { 0,1 -> rotationZ = -90f; 2 -> scaleX = -1f; 4,5 -> rotationZ = 90f } },
        tint = tint,
    )
}

/** 弹窗统一标题（居中，底部 12dp 间距） */
@Composable
fun SheetTitle(text: String) {
    Box(
        Modifier.fillMaxWidth().padding(bottom = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text,
            style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold),
            color = MaterialTheme.colorScheme.onSurface,
        )
    }
}

/** Drag handle for sheets drawn without ModalBottomSheet */
@Composable
fun InlineDragHandle() {
    // A 36×4dp pill with 12dp above and below, giving a 28dp tall strip with no background of its
    // own.
    Box(
        Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            Modifier
                .size(width = 36.dp, height = 4.dp)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.onSurface.copy(alpha = 0.18f)),
        )
    }
}

/** Overlay 场景的拖动条 — 顶部圆角 + background 背景 */
@Composable
fun TransparentDragHandle() {
    // Same pill, but on a top-rounded strip filled with the theme background so it continues the
    // surface drawn beneath it in overlays.
    Box(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp))
            .background(MaterialTheme.colorScheme.background)
            .padding(horizontal = 0.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            Modifier
                .size(width = 36.dp, height = 4.dp)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.onSurface.copy(alpha = 0.18f)),
        )
    }
}

/** ModalBottomSheet 封装 — 统一 containerColor 透明 + scrim 控制 */
@Composable
fun AppModalBottomSheet(
    onDismissRequest: () -> Unit,
    sheetState: androidx.compose.material3.SheetState,
    modifier: Modifier = Modifier,
    containerColor: androidx.compose.ui.graphics.Color = androidx.compose.ui.graphics.Color.Unspecified,
    dragHandle: (@Composable () -> Unit)? = null,
    showDragHandle: Boolean = true,
    skipPartiallyExpanded: Boolean = true,
    isDarkTheme: Boolean? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // A null isDarkTheme falls back to the system dark-mode setting.
    val darkTheme = isDarkTheme ?: isSystemInDarkTheme()
    // Sheet content is capped at 85% of screen height, so an 800dp tall screen allows at most
    // 680dp.
    val maxHeight = (LocalConfiguration.current.screenHeightDp * 0.85f).dp
    // A caller colour is drawn at 96% alpha over the scrim; with Unspecified the sheet uses
    // AppTheme.sheetBg for the chosen theme.
    val resolvedBg = if (containerColor != androidx.compose.ui.graphics.Color.Unspecified)
        containerColor.copy(alpha = 0.96f) else AppTheme.sheetBg(darkTheme)
    // The default drag handle uses the opaque container color when one is given
    val handleBg = if (containerColor != androidx.compose.ui.graphics.Color.Unspecified)
        containerColor else resolvedBg
    // The Material container stays transparent so only the Box below paints the surface. A
    // caller-supplied dragHandle replaces the default one, and showDragHandle = false removes the
    // handle entirely. Zero content insets stop the sheet from padding for system bars.
    ModalBottomSheet(
        onDismissRequest = onDismissRequest,
        modifier = modifier,
        sheetState = sheetState,
        containerColor = androidx.compose.ui.graphics.Color.Transparent,
        scrimColor = androidx.compose.ui.graphics.Color.Black.copy(alpha = 0.6f),
        dragHandle = if (showDragHandle) dragHandle ?: @Composable { AppSheetDragHandle(handleBg) }
            else null,
        contentWindowInsets = { WindowInsets(0, 0, 0, 0) },
    ) {
        // Called inside the sheet content so that LocalView belongs to the sheet's own window
        // rather than the screen behind it.
        FixSheetNavigationBar()
        // matchParentSize makes the background follow the Column's measured height, which heightIn
        // limits to maxHeight.
        Box(Modifier.fillMaxWidth().heightIn(max = maxHeight)) {
            // Solid background behind content
            Box(Modifier.matchParentSize().background(resolvedBg))
            // Content scrolls or clips within the cap; this Column adds no scrolling itself.
            Column(Modifier.fillMaxWidth(), content = content)
        }
    }
}

/** 拖动条 — 圆角背景使其融入圆角边框的 ModalBottomSheet */
@Composable
private fun AppSheetDragHandle(color: androidx.compose.ui.graphics.Color) {
    // Transparent passes through unchanged and Unspecified falls back to the theme background. Any
    // other colour fills the rounded strip, which is 12dp tall given 4dp vertical padding around
    // the 4dp pill.
    val bg = when {
        color == androidx.compose.ui.graphics.Color.Transparent -> androidx.compose.ui.graphics.Color.Transparent
        color == androidx.compose.ui.graphics.Color.Unspecified -> MaterialTheme.colorScheme.background
        else -> color
    }
    Box(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp))
            .background(bg)
            .padding(horizontal = 0.dp, vertical = 4.dp),
        contentAlignment = Alignment.Center,
    ) {
        Box(Modifier.size(width = 36.dp, height = 4.dp).clip(CircleShape)
            .background(MaterialTheme.colorScheme.onSurface.copy(alpha = 0.18f)))
    }
}

/** Walks the ContextWrapper chain looking for a Dialog */
private fun findDialog(context: android.content.Context?): android.app.Dialog? {
    // Unwraps ContextWrapper layers one at a time through baseContext; a context that is not a
    // wrapper ends the walk, and null input returns null.
    var ctx = context
    while (ctx != null) {
        if (ctx is android.app.Dialog) return ctx
        ctx = if (ctx is android.content.ContextWrapper) ctx.baseContext else null
    }
    return null
}

/** 让弹窗窗口及宿主 Activity 窗口的系统栏透明、绘制到边缘 */
@Composable
fun FixSheetNavigationBar() {
    val view = androidx.compose.ui.platform.LocalView.current
    // SideEffect runs after every successful composition, so the window flags are reapplied each
    // time this recomposes.
    androidx.compose.runtime.SideEffect {
        val dialog = findDialog(view.context) ?: findDialog(view.rootView?.context)
        // The first non-null source wins: the parent view's DialogWindowProvider, then the view
        // itself, then the dialog found by walking contexts.
        val window = (view.parent as? DialogWindowProvider)?.window
            ?: (view as? DialogWindowProvider)?.window
            ?: dialog?.window
        window?.let { makeTransparent(it) }

        // Only a context that is directly an Activity matches, for the view or its root. If the
        // context is wrapped, the host window is left unchanged.
        val activity = view.context as? android.app.Activity
            ?: view.rootView?.context as? android.app.Activity
        activity?.window?.let { makeTransparent(it) }
    }
}

private fun makeTransparent(window: android.view.Window) {
    // Lets the window's content lay out behind the status and navigation bars instead of being
    // inset by them.
    androidx.core.view.WindowCompat.setDecorFitsSystemWindows(window, false)
    // The bar colour setters below take effect only while the window draws its own system-bar
    // backgrounds, and translucent navigation would override them.
    window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
    window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
    // Dimming is cleared through the flag, the setter and the layout attributes, so the scrim
    // drawn by ModalBottomSheet is the only darkening.
    window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND)
    window.setDimAmount(0f)
    window.attributes = window.attributes.apply { dimAmount = 0f }
    window.navigationBarColor = android.graphics.Color.TRANSPARENT
    window.statusBarColor = android.graphics.Color.TRANSPARENT
    window.decorView.setBackgroundColor(android.graphics.Color.TRANSPARENT)
    // The legacy layout flags are OR-ed onto the existing ones, so flags already set on the decor
    // view are kept.
    window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or
        android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
        android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
        android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    window.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT))
    // Nav bar icons stay light regardless of the app's dark/light theme setting.
    androidx.core.view.WindowCompat.getInsetsController(window, window.decorView)
        .isAppearanceLightNavigationBars = false
    // Disable the system-imposed contrast scrim behind the navigation bar
    window.isNavigationBarContrastEnforced = false
    // Removes the thin line the system can draw between the navigation bar and content.
    window.navigationBarDividerColor = android.graphics.Color.TRANSPARENT
}

/**
 * 色环选择器 —— 按颜色等分扇形填充；选中时绘制内侧反白环 + 外侧环
 * @param lightRing  true 时外环为半透明白、内环为白色；否则外环为半透明黑、内环为 background
 * @param content    叠放在色环中心的内容
 */
@Composable
fun ColorDotView(
    colors: List<androidx.compose.ui.graphics.Color>,
    selected: Boolean,
    modifier: Modifier = Modifier,
    outerSize: Dp = 34.dp,
    stroke: Dp = 2.5.dp,
    lightRing: Boolean = true,
    onClick: () -> Unit = {},
    content: @Composable () -> Unit = {},
) {
    val gapColor = if (lightRing)
        androidx.compose.ui.graphics.Color.White.copy(alpha = 0.35f)
    else
        androidx.compose.ui.graphics.Color(0xFF000000).copy(alpha = 0.12f)
    val innerRingColor = if (lightRing) androidx.compose.ui.graphics.Color.White else MaterialTheme.colorScheme.background
    // The box is 8dp larger than the dot, leaving 4dp on each side for the selection rings; the
    // default 34dp dot gives a 42dp box.
    Box(modifier.size(outerSize + 8.dp), contentAlignment = Alignment.Center) {
        if (selected) {
            Canvas(Modifier.size(outerSize + 8.dp)) {
                val cx = (outerSize + 8.dp).toPx() / 2f
                val r = outerSize.toPx() / 2f
                // 内侧反白环，宽度为 stroke
                val innerGap = 2.dp.toPx()
                // With the defaults r is 17dp, so this 2.5dp ring spans 17 to 19.5dp and sits
                // flush against the dot's edge. The next ring is centred at 21.5dp with width 4dp,
                // spanning 19.5 to 23.5dp.
                drawCircle(innerRingColor, r + stroke.toPx() / 2f, Offset(cx, cx), style = Stroke(width = stroke.toPx()))
                // 外侧 4dp 环，与内环间隔 2dp
                drawCircle(gapColor, r + stroke.toPx() + innerGap, Offset(cx, cx), style = Stroke(width = 4.dp.toPx()))
            }
        }

        Box(
            modifier = Modifier.size(outerSize).clip(CircleShape).clickable(onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            Canvas(Modifier.fillMaxSize()) {
                // An empty list still gives total 1 to avoid dividing by zero, but nothing is
                // drawn, so only content shows. Each colour gets an equal slice starting at 12
                // o'clock and going clockwise; three colours start at -90°, 30° and 150°.
                val total = colors.size.coerceAtLeast(1)
                val sweep = 360f / total
                // 2色时镜像：右半在左、左半在右（相对垂直轴翻转）
                val drawColors = if (total == 2) colors.reversed() else colors
                drawColors.forEachIndexed { i, c ->
                    drawArc(c, startAngle = i * sweep - 90f, sweepAngle = sweep, useCenter = true)
                }
            }
            // Content is drawn over the slices and clipped to the same circle.
            content()
        }
    }
}

/**
 * 滚动入场：元素靠近窗口上下边缘时平滑淡出并向左平移
 */
@Composable
fun Modifier.scrollEntrance(): Modifier {
    // Track alpha in separate states so both directions apply independently.
    val alphaA = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(1f) }
    val alphaB = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(1f) }
    val view = androidx.compose.ui.platform.LocalView.current
    return this
        .onGloballyPositioned { coords ->
            val y = coords.positionInWindow().y
            val h = coords.size.height.toFloat()
            // Fading starts within 60% of the element's height of a window edge, but never less
            // than 44px. An element 100px tall gets a 60px fade distance.
            val fadeDistance = (h * 0.6f).coerceAtLeast(44f)
            val visibleHeight = view.height
            // alphaA fades only past the top edge, and alphaB only near the bottom of the view's
            // height. With a 60px fade distance, y = -30 gives alphaA = 0.5; with view height
            // 2000, y = 1970 gives alphaB = 0.5.
            alphaA.value = if (y < 0f) ((y + fadeDistance) / fadeDistance).coerceIn(0f, 1f) else 1f
            alphaB.value = if (y > visibleHeight - fadeDistance) ((visibleHeight - y) / fadeDistance).coerceIn(0f, 1f) else 1f
        }
        .graphicsLayer {
            // The states are written during positioning and read only in this layer block, so
            // scrolling updates the layer without recomposing.
            val distAlpha = alphaA.value
            val bottomAlpha = alphaB.value
            alpha = distAlpha * bottomAlpha
            // The shift follows the nearer edge's fade: dist 0.5 moves the element 18dp left,
            // converted to pixels through density.
            val dist = minOf(distAlpha, bottomAlpha)
            translationX = (1f - dist) * -36f * density
        }
}

/**
 * 从下往上滑入并淡入的入场动画，可延迟启动
 */
@Composable
fun SlideUpEntrance(delayMillis: Int = 0, content: @Composable () -> Unit) {
    // appeared starts false and flips once, so the animation runs from 0 to 1 on first composition
    // only.
    val appeared = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }
    // A damping ratio of 0.5 overshoots past 1 before settling, so the content briefly rises above
    // its resting place.
    val anim = androidx.compose.animation.core.animateFloatAsState(
        targetValue = if (appeared.value) 1f else 0f,
        animationSpec = androidx.compose.animation.core.spring(
            dampingRatio = 0.5f,
            stiffness = 1500f,
        ),
        label = "slideUp",
    )
    // Keyed on Unit, the effect starts once per entry into composition. A zero or negative delay
    // starts the animation immediately.
    androidx.compose.runtime.LaunchedEffect(Unit) {
        if (delayMillis > 0) kotlinx.coroutines.delay(delayMillis.toLong())
        appeared.value = true
    }
    androidx.compose.foundation.layout.Box(
        Modifier.graphicsLayer {
            alpha = anim.value
            // At 0 the content sits 40dp lower and is invisible; halfway, at 0.5, it is 20dp lower
            // and half transparent.
            translationY = (1f - anim.value) * 40.dp.toPx()
        },
        contentAlignment = androidx.compose.ui.Alignment.TopStart,
    ) { content() }
}
