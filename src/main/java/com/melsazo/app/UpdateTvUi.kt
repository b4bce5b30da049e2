/*
 * Shows the app-update prompts on TV and opens the download address. openUpdatePage passes the
 * manifest's download URL to performUpdateDownload along with two callbacks: one copies text to
 * the clipboard and the other launches a browsable VIEW intent. It then turns the returned
 * fallback value into a message with updateDownloadFallbackMessage. UpdateAvailableCard is an
 * inline banner with Download and Later buttons, and UpdateRequiredScreen fills the screen with a
 * single update button. Neither one calls openUpdatePage; the caller supplies onDownload and any
 * downloadFailureMessage, which both show through UpdateBrowserFallback.
 */
package com.melsazo.app

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.melsazo.app.shared.updates.UpdateManifest

/**
 * Returns null when performUpdateDownload reports no fallback; otherwise it returns the localized
 * text for whichever fallback came back. Both callbacks use the application context, so they do
 * not hold on to an activity.
 */
internal fun openUpdatePage(context: Context, manifest: UpdateManifest): String? =
    updateDownloadFallbackMessage(
        context = context,
        fallback = performUpdateDownload(
            url = manifest.downloadUrl,
            copyToClipboard = { text ->
                val applicationContext = context.applicationContext
                val clipboard = applicationContext.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                    ?: error("Clipboard service unavailable")
                clipboard.setPrimaryClip(
                    ClipData.newPlainText(
                        applicationContext.getString(R.string.upd_clip_label),
                        text,
                    ),
                )
            },
            openExternally = { url ->
                val applicationContext = context.applicationContext
                val launchIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                    // Only activities that declare the BROWSABLE category can match, which limits
                    // the intent to handlers that accept links.
                    addCategory(Intent.CATEGORY_BROWSABLE)
                    // The start happens from the application context, not an activity, and Android
                    // requires NEW_TASK in that case or startActivity throws.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                if (applicationContext.packageManager.queryIntentActivities(
                        launchIntent,
                        PackageManager.MATCH_DEFAULT_ONLY,
                    ).isEmpty()
                ) {
                    // Checking for a resolving activity first makes the missing-browser case fail
                    // with this exception type before startActivity is tried.
                    throw ActivityNotFoundException("No HTTPS handler")
                }
                applicationContext.startActivity(launchIntent)
            },
        ),
    )

/**
 * Both fallback cases format the same fixed download address into a different string resource: one
 * asks the user to open it manually, the other says it was copied. A null fallback gives no
 * message.
 */
internal fun updateDownloadFallbackMessage(context: Context, fallback: UpdateDownloadFallback?): String? =
    when (fallback) {
        UpdateDownloadFallback.NoBrowser -> context.applicationContext.getString(
            R.string.upd_fallback_open,
            "updates.example/download/tv",
        )

        UpdateDownloadFallback.NoBrowserCopied -> context.applicationContext.getString(
            R.string.upd_fallback_copied,
            "updates.example/download/tv",
        )

        null -> null
    }

@Composable
internal fun UpdateAvailableCard(
    manifest: UpdateManifest,
    onDownload: () -> Unit,
    onLater: () -> Unit,
    downloadFailureMessage: String?,
    modifier: Modifier = Modifier,
    downloadButtonModifier: Modifier = Modifier,
    laterButtonModifier: Modifier = Modifier,
) {
    // The two requesters point the D-pad left and right moves at each other explicitly, so
    // horizontal focus stays on the button pair.
    val downFocus = remember { FocusRequester() }
    val laterFocus = remember { FocusRequester() }
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(ForgeTvColors.accentSoft, RoundedCornerShape(ForgeTvShapes.medium))
            .border(1.dp, ForgeTvColors.accent.copy(alpha = 0.45f), RoundedCornerShape(ForgeTvShapes.medium))
            .padding(horizontal = 18.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        // The text column takes weight 1f, so it absorbs the spare width and pushes both buttons
        // to the right edge at their natural size.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                Text(
                    stringResource(R.string.upd_available_title, manifest.latestVersionName),
                    color = ForgeTvColors.textPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    stringResource(R.string.upd_available_message),
                    color = ForgeTvColors.textSecondary,
                    fontSize = 12.sp,
                )
            }
            Spacer(Modifier.width(14.dp))
            // Passes compact = true and focusedScale = 1f, while the button on the required screen
            // keeps the defaults, so focus does not change this button's size inside the banner.
            ForgeTvButton(
                text = stringResource(R.string.upd_download),
                onClick = onDownload,
                modifier = downloadButtonModifier
                    .focusRequester(downFocus)
                    .focusProperties { right = laterFocus },
                compact = true,
                focusedScale = 1f,
            )
            Spacer(Modifier.width(10.dp))
            ForgeTvButton(
                text = stringResource(R.string.guide_later),
                onClick = onLater,
                modifier = laterButtonModifier
                    .focusRequester(laterFocus)
                    .focusProperties { left = downFocus },
                primary = false,
                compact = true,
                focusedScale = 1f,
            )
        }
        // At most three release notes are shown, each cut to one line with an ellipsis. For
        // example, five notes give three bullet rows.
        manifest.releaseNotes.take(3).forEach { note ->
            Text(
                "• $note",
                color = ForgeTvColors.textSecondary,
                fontSize = 11.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The failure text goes below the notes only when the caller passes a non-null message.
        if (downloadFailureMessage != null) {
            UpdateBrowserFallback(downloadFailureMessage)
        }
    }
}

@Composable
internal fun UpdateRequiredScreen(
    manifest: UpdateManifest,
    onDownload: () -> Unit,
    downloadFailureMessage: String?,
    modifier: Modifier = Modifier,
) {
    val focus = remember { FocusRequester() }
    // The effect is keyed on latestVersionCode, so it runs on first composition and again whenever
    // the required version changes, and focus is requested again each time.
    LaunchedEffect(manifest.latestVersionCode) {
        // Wait one frame so the button is attached before requesting focus.
        withFrameNanos { }
        // Because this button is the only focus target on the screen, remote input works right
        // away without the user having to find the button first.
        focus.requestFocus()
    }
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(ForgeTvColors.background)
            .padding(40.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        ForgeBrandLogo(modifier = Modifier.width(120.dp))
        Text(
            stringResource(R.string.upd_required_title),
            color = ForgeTvColors.textPrimary,
            fontSize = 26.sp,
            fontWeight = FontWeight.Bold,
        )
        Text(
            stringResource(R.string.upd_required_message),
            color = ForgeTvColors.textSecondary,
            fontSize = 16.sp,
        )
        // This button is where focus lands when the LaunchedEffect above runs.
        ForgeTvButton(
            text = stringResource(R.string.upd_update_action),
            onClick = onDownload,
            modifier = Modifier.focusRequester(focus),
        )
        // The message goes under the button, so a failed browser launch leaves the user with
        // readable instructions on this screen.
        if (downloadFailureMessage != null) {
            UpdateBrowserFallback(downloadFailureMessage)
        }
    }
}

@Composable
private fun UpdateBrowserFallback(message: String) {
    // Shared by both prompts so the fallback text looks the same on each.
    Text(
        text = message,
        color = ForgeTvColors.textPrimary,
        fontSize = 13.sp,
    )
}
