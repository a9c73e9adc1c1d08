/*
 * Shows a web page full-screen inside a Compose dialog, with the dialog window's background and
 * system bars following a color that starts from the app theme and is then replaced by the page's
 * own --bg CSS variable. WebViewSheet holds that color in state and passes it to
 * WebPageSystemBars, which reapplies the window setup after each recomposition. A single WebView
 * is built in the AndroidView factory and kept in sync in update: dark-mode settings, rerunning
 * the theme script when isDark changes, and reloading when url changes. After each page finishes,
 * applyThemeJs sets data-theme on the page root and reads back its background color, dropping any
 * result that arrives after the theme or page has changed.
 */
package com.milerel.hiku.app.ui.components

import android.graphics.Bitmap
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat
import com.milerel.hiku.app.ui.theme.AppTheme

/**
 * Makes the dialog window draw edge to edge behind transparent system bars filled with color, and
 * picks light or dark bar icons from it. It only works when composed inside a Dialog, because the
 * window is found through the view's parent being a DialogWindowProvider; anywhere else window is
 * null and the effect returns early.
 */
@Composable
fun WebPageSystemBars(color: Color) {
    val view = LocalView.current
    val window = (view.parent as? DialogWindowProvider)?.window

    // SideEffect runs after every successful recomposition, so a new color reaches the window as
    // soon as the caller's bgColor changes.
    SideEffect {
        val dialogWindow = window ?: return@SideEffect
        WindowCompat.setDecorFitsSystemWindows(dialogWindow, false)
        // The window must own the bar areas to paint them, and the translucent flags are cleared
        // so they don't override the transparent bar colors set below; dimming is removed so
        // whatever is behind the dialog is not darkened.
        dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        dialogWindow.clearFlags(
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION or
                WindowManager.LayoutParams.FLAG_DIM_BEHIND
        )
        dialogWindow.setDimAmount(0f)
        // The window background carries the color so the areas under the transparent bars match
        // the page.
        dialogWindow.setBackgroundDrawable(ColorDrawable(color.toArgb()))
        @Suppress("DEPRECATION")
        dialogWindow.statusBarColor = android.graphics.Color.TRANSPARENT
        @Suppress("DEPRECATION")
        dialogWindow.navigationBarColor = android.graphics.Color.TRANSPARENT
        // With contrast enforcement on, the platform may add a scrim behind transparent bars,
        // which would break the single-color look.
        dialogWindow.isStatusBarContrastEnforced = false
        dialogWindow.isNavigationBarContrastEnforced = false
        WindowCompat.getInsetsController(dialogWindow, view).apply {
            // A luminance above 0.5 counts as a light background and gets dark icons; white (1.0)
            // gives dark icons, near-black (about 0) gives light icons.
            isAppearanceLightStatusBars = color.luminance() > 0.5f
            isAppearanceLightNavigationBars = color.luminance() > 0.5f
        }
    }
}

/**
 * dismissible only controls back press and outside taps; the close button always calls onDismiss.
 */
@Composable
fun WebViewSheet(
    url: String,
    title: String,
    isDark: Boolean = isSystemInDarkTheme(),
    dismissible: Boolean = true,
    onDismiss: () -> Unit,
) {
    // Keyed on url and isDark, so either change resets the color to the theme's page background
    // until the page script reports its own.
    var bgColor by remember(url, isDark) { mutableStateOf(AppTheme.pageBg(isDark)) }

    // usePlatformDefaultWidth off lets the dialog span the full width, and decorFitsSystemWindows
    // off lets content reach under the bars.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = dismissible,
            dismissOnClickOutside = dismissible,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        // Called inside the dialog content so LocalView belongs to the dialog's window, not the
        // activity's.
        WebPageSystemBars(bgColor)

        MaterialTheme(colorScheme = if (isDark) darkColorScheme() else lightColorScheme()) {
            // safeDrawing padding keeps the page and button clear of bars and cutouts, while the
            // window background of the same color fills behind them.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(bgColor)
                    .windowInsetsPadding(WindowInsets.safeDrawing),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .background(bgColor)
                ) {
                    // Unkeyed, so it survives recompositions and lets update rerun the theme
                    // script only when isDark actually flips.
                    var appliedDark by remember { mutableStateOf(isDark) }
                    // The page last loaded into the view, so a new url from the caller is loaded
                    // in update.
                    var loadedUrl by remember { mutableStateOf(url) }

                    // Sets the page theme and adopts the page's --bg color if it reports one
                    fun applyThemeJs(view: WebView?) {
                        // The theme and url are captured before the script runs so the callback
                        // can tell whether either changed while the call was pending.
                        val dark = appliedDark
                        val originalUrl = view?.url
                        // The script sets data-theme, reads --bg, expands a three-digit hex to six
                        // (#abc becomes #aabbcc) and returns only a six-digit hex; formats such as
                        // rgb() return null and leave bgColor unchanged.
                        view?.evaluateJavascript("""(function(){
                                var root=document.documentElement;
                                root.dataset.theme='${if (dark) "dark" else "light"}';
                                var bg=getComputedStyle(root).getPropertyValue('--bg').trim();
                                if (/^#[0-9a-f]{3}$/i.test(bg)) bg='#'+bg.slice(1).split('').map(function(c){return c+c;}).join('');
                                return /^#[0-9a-f]{6}$/i.test(bg) ? bg : null;
                            })()""".trimIndent()) { result ->
                            if (appliedDark != dark || view.url != originalUrl) return@evaluateJavascript
                            // Stale results are dropped first. evaluateJavascript returns the
                            // value as JSON, so a color arrives quoted, as "#aabbcc" with the
                            // quotes, and null fails the match.
                            Regex("^\"(#[0-9a-fA-F]{6})\"$").matchEntire(result.orEmpty())?.groupValues?.get(1)
                                ?.let { rawColor ->
                                    val extracted = Color(android.graphics.Color.parseColor(rawColor))
                                    // In dark mode a light page color is swapped for the app's
                                    // dark card color, so #ffffff becomes cardBg(true) while
                                    // #121212 is used as is.
                                    bgColor = if (dark && extracted.luminance() > 0.5f) AppTheme.cardBg(true) else extracted
                                }
                        }
                    }

                    // Starts true because the factory begins loading at once; the page callbacks
                    // then drive the progress bar.
                    var isLoading by remember { mutableStateOf(true) }

                    AndroidView(
                        factory = { ctx ->
                            WebView(ctx).apply {
                                layoutParams = ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT
                                )
                                settings.javaScriptEnabled = true
                                settings.domStorageEnabled = true
                                // Set before the first paint so the view shows the sheet color
                                // rather than its default while the page loads.
                                setBackgroundColor(bgColor.toArgb())
                                webViewClient = object : WebViewClient() {
                                    override fun onPageStarted(view: WebView?, urlStr: String?, favicon: Bitmap?) {
                                        isLoading = true
                                    }
                                    override fun onPageFinished(view: WebView?, urlStr: String?) {
                                        isLoading = false
                                        // Runs after every finished page, including links followed
                                        // inside the view, so each page gets data-theme and its
                                        // own --bg.
                                        applyThemeJs(view)
                                    }
                                }
                                webChromeClient = WebChromeClient()
                                loadUrl(url)
                            }
                        },
                        modifier = Modifier.fillMaxSize(),
                        update = { webView ->
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                webView.settings.isAlgorithmicDarkeningAllowed = isDark
                            } else {
                                @Suppress("DEPRECATION")
                                webView.settings.forceDark = if (isDark) WebSettings.FORCE_DARK_ON else WebSettings.FORCE_DARK_OFF
                            }
                            if (appliedDark != isDark) {
                                appliedDark = isDark
                                applyThemeJs(webView)
                            }
                            if (loadedUrl != url) {
                                loadedUrl = url
                                webView.loadUrl(url)
                            }
                            webView.setBackgroundColor(bgColor.toArgb())
                        }
                    )

                    // The Box stacks children in order, so the bar is drawn over the top edge of
                    // the web view.
                    if (isLoading) {
                        androidx.compose.material3.LinearProgressIndicator(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(2.dp),
                            color = MaterialTheme.colorScheme.primary,
                        )
                    }

                    // A full-size overlay lets the close button sit at the bottom-right corner,
                    // lifted by its padding.
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.BottomEnd,
                    ) {
                        // A faint white edge on dark and a faint black edge on light keep the
                        // circle visible against either page color.
                        val borderColor = if (isDark) Color.White.copy(alpha = 0.14f) else Color.Black.copy(alpha = 0.08f)
                        IconButton(
                            onClick = onDismiss,
                            modifier = Modifier
                                .padding(end = 16.dp, bottom = 76.dp)
                                .shadow(elevation = 6.dp, shape = CircleShape)
                                .size(42.dp)
                                .clip(CircleShape)
                                .background(AppTheme.cardBg(isDark))
                                .border(1.dp, borderColor, CircleShape),
                        ) {
                            Icon(
                                Icons.Filled.Close,
                                contentDescription = null,
                                modifier = Modifier.size(18.dp),
                                tint = AppTheme.textPrimary(isDark),
                            )
                        }
                    }
                }
            }
        }
    }
}
