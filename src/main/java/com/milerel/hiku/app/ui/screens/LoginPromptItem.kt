/*
 * Renders a centered login prompt as a lazy list item, made of a faded lock icon, a translated
 * message and a pill-shaped button. Its only state is the shared showLoginSheet flag, which the
 * button sets to true and nothing here resets.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.milerel.hiku.app.t
import com.milerel.hiku.app.ui.components.SFSymbolIcon
import com.milerel.hiku.app.ui.theme.AppTheme.primary

// List item on the Explore screen asking the user to log in; the button opens the login sheet.
class LoginPromptItem(private val showLoginSheet: MutableState<Boolean>) {

  /**
   * As an extension on LazyItemScope, this needs that receiver, so it runs only inside a lazy list
   * item's content.
   */
  @Composable
  operator fun LazyItemScope.invoke() {
      Column(
          Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 24.dp),
          horizontalAlignment = Alignment.CenterHorizontally,
          verticalArrangement = Arrangement.spacedBy(10.dp),
      ) {
          // Alpha 0.35 keeps the icon fainter than the message at 0.6.
          SFSymbolIcon("lock.shield", modifier = Modifier.size(24.dp), tint = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.35f))
          Text(
              t("log_in_to_explore_shared_mode_effects"),
              color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
              textAlign = androidx.compose.ui.text.style.TextAlign.Center,
              style = MaterialTheme.typography.titleSmall,
          )
          // RoundedCornerShape(50) is a percentage, so the button gets fully rounded ends.
          Button(
              onClick = { showLoginSheet.value = true },
              shape = RoundedCornerShape(50),
              colors = ButtonDefaults.buttonColors(containerColor = primary),
          ) { Text(t("log_in")) }
      }
  }
}
