package com.melsazo.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text

@Composable
private fun CenterMessage(
  text: String,
) {
  Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
    // The fixed 420dp width wraps long messages into a narrow centered block instead of letting
    // them span the screen.
    Text(text, style = ForgeCinematicType.body, textAlign = TextAlign.Center, modifier = Modifier.width(420.dp))
  }
}

@Composable
private fun ManagerEmptyCatalogs(
  connectionName: String,
  onBack: () -> Unit,
  modifier: Modifier,
) {
  // While this screen is composed, system back goes to onBack instead of the activity's default
  // back handling.
  BackHandler { onBack() }
  // The caller's modifier comes first, so fill and background apply after it.
  Box(modifier.fillMaxSize().background(ForgeCinematicColors.bg), contentAlignment = Alignment.Center) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
      Text(stringResource(R.string.category_manager_title), style = ForgeCinematicType.headline)
      Text(connectionName, style = ForgeCinematicType.caption)
      Text(stringResource(R.string.category_manager_empty_catalog), style = ForgeCinematicType.body)
    }
  }
}
