package com.melsazo.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.melsazo.app.shared.domain.connection.ConnectionField
import com.melsazo.app.shared.domain.connection.ConnectionType
import com.melsazo.app.shared.presentation.connection.ConnectionForm
import com.melsazo.app.shared.presentation.connection.ConnectionTestState

// Connection form: a header card, the fields for the selected connection type,
// the EPG field and the row with the test and save buttons.
@Composable
private fun ForgeConnectionForm(
    formState: MutableState<ConnectionForm>,
    errors: Map<ConnectionField, String>,
    saving: Boolean,
    testing: Boolean,
    testState: ConnectionTestState,
    topFormFocusRequester: FocusRequester,
    onTest: (ConnectionForm) -> Unit,
    onSave: (ConnectionForm) -> Unit,
    onFieldEdited: () -> Unit
) {
    // One requester for every enum entry, kept across recompositions, so getValue never misses. A
    // field keeps the same requester when the type switches and its neighbours change.
    val requesters = remember {
        ConnectionFormFieldTarget.entries.associateWith { FocusRequester() }
    }
    // Recomputed only when the connection type changes. visibleFor must return at least one
    // target, because last() below throws on an empty list.
    val fieldTargets = remember(formState.value.type) {
        ConnectionFormFieldTarget.visibleFor(formState.value.type)
    }
    // Up from either button goes to the last field shown, not a fixed one. For example, with EPG
    // URL last in the list, both buttons lead back to the EPG field.
    val lastFieldRequester = requesters.getValue(fieldTargets.last())
    // The button requesters are remembered so the field requesters and focusProperties above keep
    // pointing at the same instances.
    val testConnectionFocusRequester = remember { FocusRequester() }
    val saveConnectionFocusRequester = remember { FocusRequester() }

    fun requester(target: ConnectionFormFieldTarget): FocusRequester = requesters.getValue(target)

    // Above the first visible field focus leaves the form.
    fun upRequester(target: ConnectionFormFieldTarget): FocusRequester =
        fieldTargets.previousFieldOrNull(target, requesters) ?: topFormFocusRequester

    // Below the last visible field focus moves to the test button.
    fun downRequester(target: ConnectionFormFieldTarget): FocusRequester =
        fieldTargets.nextFieldOrNull(target, requesters) ?: testConnectionFocusRequester

    // imePadding adds space for the on-screen keyboard so the form is not drawn under it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .imePadding(),
        contentAlignment = Alignment.TopCenter
    ) {
        // Width is capped at 720dp and the column scrolls, so fields and buttons stay reachable
        // when the keyboard leaves little height.
        Column(
            modifier = Modifier
                .widthIn(max = 720.dp)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(7.dp)
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(54.dp)
                    .clip(RoundedCornerShape(ForgeTvShapes.small))
                    .background(ForgeTvColors.surface)
                    .border(
                        1.dp,
                        ForgeTvColors.border,
                        RoundedCornerShape(ForgeTvShapes.small)
                    )
                    .padding(horizontal = 13.dp, vertical = 7.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                ForgeConnectionTypeIcon(
                    type = formState.value.type,
                    tint = ForgeTvColors.accent,
                    modifier = Modifier.size(24.dp)
                )
                Column(verticalArrangement = Arrangement.spacedBy(1.dp)) {
                    Text(
                        text = connectionTypeLabel(formState.value.type),
                        color = ForgeTvColors.textPrimary,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    Text(
                        text = stringResource(R.string.conn_credentials_encrypted),
                        style = ForgeTvTypography.metadata
                    )
                }
            }

            // Every field follows the same order: onFieldEdited runs first, then the form is
            // replaced with a copy holding the new value. The tag uses "new" while the form has no
            // id yet.
            ForgeTvFormField(
                value = formState.value.displayName,
                onValueChange = {
                    onFieldEdited()
                    formState.value = formState.value.copy(displayName = it)
                },
                label = stringResource(R.string.conn_field_display_name),
                fieldTag = "connection:${formState.value.id ?: "new"}:display-name",
                focusRequester = requester(ConnectionFormFieldTarget.DisplayName),
                upFocusRequester = upRequester(ConnectionFormFieldTarget.DisplayName),
                downFocusRequester = downRequester(ConnectionFormFieldTarget.DisplayName),
                error = localizedError(errors, ConnectionField.DISPLAY_NAME),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text, imeAction = ImeAction.Done)
            )

            // Xtream shows server URL, username and password. Every other type shows only the
            // playlist URL. The targets from visibleFor must list the same fields in the same
            // order, or up/down moves toward a requester with no field on screen.
            if (formState.value.type == ConnectionType.Xtream) {
                ForgeTvFormField(
                    value = formState.value.serverUrl,
                    onValueChange = {
                        onFieldEdited()
                        formState.value = formState.value.copy(serverUrl = it)
                    },
                    label = stringResource(R.string.conn_field_server_url),
                    fieldTag = "connection:${formState.value.id ?: "new"}:server-url",
                    focusRequester = requester(ConnectionFormFieldTarget.ServerUrl),
                    upFocusRequester = upRequester(ConnectionFormFieldTarget.ServerUrl),
                    downFocusRequester = downRequester(ConnectionFormFieldTarget.ServerUrl),
                    error = localizedError(errors, ConnectionField.SERVER_URL),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri, imeAction = ImeAction.Done)
                )
                ForgeTvFormField(
                    value = formState.value.username,
                    onValueChange = {
                        onFieldEdited()
                        formState.value = formState.value.copy(username = it)
                    },
                    label = stringResource(R.string.conn_field_username),
                    fieldTag = "connection:${formState.value.id ?: "new"}:username",
                    focusRequester = requester(ConnectionFormFieldTarget.Username),
                    upFocusRequester = upRequester(ConnectionFormFieldTarget.Username),
                    downFocusRequester = downRequester(ConnectionFormFieldTarget.Username),
                    error = localizedError(errors, ConnectionField.USERNAME),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text, imeAction = ImeAction.Done)
                )
                ForgeTvFormField(
                    value = formState.value.password,
                    onValueChange = {
                        onFieldEdited()
                        formState.value = formState.value.copy(password = it)
                    },
                    label = stringResource(R.string.conn_field_password),
                    fieldTag = "connection:${formState.value.id ?: "new"}:password",
                    focusRequester = requester(ConnectionFormFieldTarget.Password),
                    upFocusRequester = upRequester(ConnectionFormFieldTarget.Password),
                    downFocusRequester = downRequester(ConnectionFormFieldTarget.Password),
                    error = localizedError(errors, ConnectionField.PASSWORD),
                    helper = if (formState.value.hasExistingPassword) {
                        // Helper text appears only when the form reports a password that is
                        // already stored.
                        stringResource(R.string.conn_keep_saved_password)
                    } else {
                        null
                    },
                    secret = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done)
                )
            } else {
                ForgeTvFormField(
                    value = formState.value.playlistUrl,
                    onValueChange = {
                        onFieldEdited()
                        formState.value = formState.value.copy(playlistUrl = it)
                    },
                    label = stringResource(R.string.conn_field_playlist_url),
                    fieldTag = "connection:${formState.value.id ?: "new"}:playlist-url",
                    focusRequester = requester(ConnectionFormFieldTarget.PlaylistUrl),
                    upFocusRequester = upRequester(ConnectionFormFieldTarget.PlaylistUrl),
                    downFocusRequester = downRequester(ConnectionFormFieldTarget.PlaylistUrl),
                    error = localizedError(errors, ConnectionField.PLAYLIST_URL),
                    helper = if (formState.value.hasExistingPlaylistUrl) {
                        // Helper text appears only when a playlist URL is already stored.
                        stringResource(R.string.conn_keep_saved_playlist_url)
                    } else {
                        null
                    },
                    secret = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri, imeAction = ImeAction.Done)
                )
            }

            ForgeTvFormField(
                value = formState.value.epgUrl,
                onValueChange = {
                    onFieldEdited()
                    formState.value = formState.value.copy(epgUrl = it)
                },
                label = stringResource(R.string.conn_field_epg_url),
                fieldTag = "connection:${formState.value.id ?: "new"}:epg-url",
                focusRequester = requester(ConnectionFormFieldTarget.EpgUrl),
                upFocusRequester = upRequester(ConnectionFormFieldTarget.EpgUrl),
                downFocusRequester = downRequester(ConnectionFormFieldTarget.EpgUrl),
                error = localizedError(errors, ConnectionField.EPG_URL),
                helper = if (formState.value.hasExistingEpgUrl) {
                    // Helper text appears only when an EPG URL is already stored. This field is
                    // shown for every connection type.
                    stringResource(R.string.conn_keep_saved_epg_url)
                } else {
                    null
                },
                secret = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri, imeAction = ImeAction.Done)
            )

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 36.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Both buttons are disabled while either a test or a save is running. This means
                // neither action can be started again until testing and saving are both false.
                ForgeTvButton(
                    label = stringResource(
                        if (testing) R.string.conn_testing_short else R.string.conn_action_test
                    ),
                    onClick = { onTest(formState.value) },
                    modifier = Modifier
                        .focusRequester(testConnectionFocusRequester)
                        .focusProperties {
                            // Down and left are cancelled, so focus can't leave the button row at
                            // the bottom or left edge. Right is the only way to reach Save.
                            up = lastFieldRequester
                            down = FocusRequester.Cancel
                            left = FocusRequester.Cancel
                            right = saveConnectionFocusRequester
                        },
                    enabled = !saving && !testing,
                    primary = false,
                    compact = true,
                    focusedScale = 1f
                )
                ForgeTvButton(
                    label = stringResource(
                        if (saving) R.string.conn_saving else R.string.action_save
                    ),
                    onClick = { onSave(formState.value) },
                    modifier = Modifier
                        .focusRequester(saveConnectionFocusRequester)
                        .focusProperties {
                            // This mirrors the test button. Left returns to Test, and right and
                            // down are cancelled so focus stays in the row.
                            up = lastFieldRequester
                            down = FocusRequester.Cancel
                            left = testConnectionFocusRequester
                            right = FocusRequester.Cancel
                        },
                    enabled = !saving && !testing,
                    compact = true,
                    focusedScale = 1f
                )
                // The weighted spacer pushes the test result message to the trailing end of the
                // row.
                Spacer(Modifier.weight(1f))
                ConnectionTestMessage(testState, false)
            }
        }
    }
}
