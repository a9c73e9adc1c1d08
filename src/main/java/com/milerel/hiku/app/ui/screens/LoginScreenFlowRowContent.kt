/*
 * Renders the FlowRow children under the login form: a consent line, then the terms and privacy
 * links. All state is MutableState passed in by the caller. The links only write the page URL and
 * title and raise showWebView, so whoever reads those states shows the page.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp

import com.milerel.hiku.app.t
import com.milerel.hiku.app.ui.theme.primary

/**
 * Content lambda for the FlowRow in the LoginScreen (privacy agree toggle + terms/privacy links).
 */
internal class LoginScreenFlowRowContent(
    private val textSecondary: Color,
    private val sysDark: Boolean,
    private var agreedPrivacy: MutableState<Boolean>,
    private var webViewUrl: MutableState<String>,
    private var webViewTitle: MutableState<String>,
    private var showWebView: MutableState<Boolean>,
) {

    /**
     * An extension operator on FlowRowScope, so an instance can be called like a content lambda
     * inside FlowRow, and its children are laid out and wrapped as one row.
     */
    @Composable
    operator fun FlowRowScope.invoke() {
            // Before consent there is a tappable icon and the agree text. A tap flips
            // agreedPrivacy to true, and the next composition takes the else branch, which shows
            // only the sentence text. From then on nothing here can turn consent back off.
            if (!agreedPrivacy.value) {
                Icon(
                    imageVector = if (agreedPrivacy.value) Icons.Filled.CheckCircle else Icons.Outlined.RadioButtonUnchecked,
                    contentDescription = null,
                    modifier = Modifier
                        .size(16.dp)
                        .clickable { agreedPrivacy.value = !agreedPrivacy.value },
                    tint = if (agreedPrivacy.value) primary else textSecondary
                )
                Text(t("agree_privacy"), style = androidx.compose.material3.MaterialTheme.typography.labelSmall, color = textSecondary)
            } else {
                Text(t("by_signing_in_you_agree_to_our"), style = androidx.compose.material3.MaterialTheme.typography.labelSmall, color = textSecondary)
            }
            Text(t("terms_of_service"),
                modifier = Modifier.clickable { webViewUrl.value = "${t("httpsmyhomelabscntermsenhtml")}&theme=${if (sysDark) "dark" else "light"}&embed=1"; webViewTitle.value = t("terms_of_service"); showWebView.value = true },
                style = androidx.compose.material3.MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.SemiBold),
                color = primary,
                textDecoration = TextDecoration.Underline
            )
            Text(t("and"), style = androidx.compose.material3.MaterialTheme.typography.labelSmall, color = textSecondary)
            // Same pattern as the terms link, using the privacy key and the privacy title.
            Text(t("privacy_policy"),
                modifier = Modifier.clickable { webViewUrl.value = "${t("httpsmyhomelabscnprivacyenhtml")}&theme=${if (sysDark) "dark" else "light"}&embed=1"; webViewTitle.value = t("privacy_policy"); showWebView.value = true },
                style = androidx.compose.material3.MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.SemiBold),
                color = primary,
                textDecoration = TextDecoration.Underline
            )
    }
}
