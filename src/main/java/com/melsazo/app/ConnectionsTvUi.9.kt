/*
 * Shows a TV form for adding or editing a connection. It keeps an editable copy of the given form
 * in local state and shows either the Xtream account fields or a name and M3U URL pair, depending
 * on the type. Every edit replaces that copy and calls onInvalidateTest, and Test and Save pass
 * the current copy to the caller. Validation errors and test status arrive as parameters and are
 * only displayed. D-pad moves are wired by hand: fields follow connectionFormFieldOrder for the
 * current type, the first links back to the scaffold, and the last leads to Test, then Save.
 */
package com.melsazo.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melsazo.app.shared.domain.connection.ConnectionField
import com.melsazo.app.shared.domain.connection.ConnectionType
import com.melsazo.app.shared.presentation.connection.ConnectionForm
import com.melsazo.app.shared.presentation.connection.ConnectionTestState

/**
 * The caller owns validation, testing and saving. This composable holds only the unsaved edits,
 * and every callback receives the whole edited form rather than single fields.
 */
@Composable
fun ForgeConnectionForm(
    initial: ConnectionForm,
    errors: Map<ConnectionField, String>,
    testState: ConnectionTestState,
    operationRunning: Boolean,
    onSave: (ConnectionForm) -> Unit,
    onTest: (ConnectionForm) -> Unit,
    onInvalidateTest: () -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keyed on initial, so when the caller passes a form that is not equal to the previous one,
    // the local copy is rebuilt and any unsaved edits are dropped.
    var state by remember(initial) { mutableStateOf(initial) }
    // Only drives the spinner beside the Test button. The buttons' enabled state comes from
    // operationRunning instead.
    val testing = testState is ConnectionTestState.Testing
    // Handed to the scaffold as its own focus target, and used as the up target above the first
    // field.
    val initialFocus = remember { FocusRequester() }
    val focusers = remember {
        // Holds one requester for every target value, created once and kept across type changes. A
        // requester for a field that the current type does not show is simply never attached.
        ConnectionFormFieldTarget.values().associateWith { FocusRequester() }
    }
    // Belongs to the Save button, which is the bottom of the focus chain.
    val lastFocus = remember { FocusRequester() }
    val testFocus = remember { FocusRequester() }
    // Recomputed only when the type changes. It decides each field's neighbours and which fields
    // count as first and last.
    val order = remember(state.type) { connectionFormFieldOrder(state.type) }
    // The map has every enum value, so these lookups cannot be null. order.first() and
    // order.last() throw NoSuchElementException if a type's order is empty.
    val firstFocus = checkNotNull(focusers[order.first()])
    val lastFieldFocus = checkNotNull(focusers[order.last()])

    // Shared lookup that the field modifiers and the neighbour helpers use.
    fun requester(target: ConnectionFormFieldTarget): FocusRequester = checkNotNull(focusers[target])

    // Previous field in the current order, or the scaffold's focus target above the first field.
    fun upRequester(target: ConnectionFormFieldTarget): FocusRequester =
        order.getOrNull(order.indexOf(target) - 1)?.let { requester(it) } ?: initialFocus

    // Next field in the current order, or the test button below the last field.
    fun downRequester(target: ConnectionFormFieldTarget): FocusRequester =
        order.getOrNull(order.indexOf(target) + 1)?.let { requester(it) } ?: testFocus

    // Runs again only when the initial id or type changes, so typing in a field does not pull
    // focus back to the top.
    LaunchedEffect(initial.id, initial.type) {
        firstFocus.requestFocusAfterFrame()
    }
    // The title depends on whether the id is null (add versus edit). The subtitle uses the Xtream
    // text for Xtream and the M3U text for every other type.
    ConnectionsScaffold(
        if (state.id == null) stringResource(R.string.conn_add) else stringResource(R.string.conn_edit),
        if (state.type == ConnectionType.Xtream) {
            stringResource(R.string.conn_subtitle_xtream_account)
        } else {
            stringResource(R.string.rail_account_m3u)
        },
        onCancel,
        modifier,
        initialFocus,
        {
            // Pressing down from the scaffold's focus target lands on the first field of the
            // current order.
            down = firstFocus
        },
    ) {
        Column {
            Text(
                text = stringResource(R.string.conn_details_section),
                style = TextStyle(color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold),
                modifier = Modifier.padding(top = 12.dp),
            )
            // Focus moves follow order, not the layout. The fields in each branch need to appear
            // in the same sequence that connectionFormFieldOrder returns, or up and down will jump
            // around on screen.
            when (state.type) {
                ConnectionType.Xtream -> {
                    OutlinedTextField(
                        value = state.name,
                        onValueChange = {
                            state = state.copy(name = it)
                            onInvalidateTest()
                        },
                        label = { Text(stringResource(R.string.conn_name_placeholder)) },
                        isError = errors[ConnectionField.Name] != null,
                        supportingText = { errors[ConnectionField.Name]?.let { Text(it) } },
                        modifier = Modifier
                            .focusRequester(requester(ConnectionFormFieldTarget.Name))
                            .focusProperties {
                                // If Name is first in the order, indexOf gives 0, index -1 is out
                                // of range, and up falls back to initialFocus.
                                up = upRequester(ConnectionFormFieldTarget.Name)
                                down = downRequester(ConnectionFormFieldTarget.Name)
                            },
                    )
                    OutlinedTextField(
                        value = state.host,
                        onValueChange = {
                            state = state.copy(host = it)
                            onInvalidateTest()
                        },
                        label = { Text(stringResource(R.string.conn_host_placeholder)) },
                        isError = errors[ConnectionField.Host] != null,
                        supportingText = { errors[ConnectionField.Host]?.let { Text(it) } },
                        modifier = Modifier
                            .focusRequester(requester(ConnectionFormFieldTarget.Host))
                            .focusProperties {
                                up = upRequester(ConnectionFormFieldTarget.Host)
                                down = downRequester(ConnectionFormFieldTarget.Host)
                            },
                    )
                    // The port is stored as Int?, so any text that fails toIntOrNull becomes null
                    // and the field shows empty. For example, "8080" is kept as 8080, but typing
                    // "8080x", or a number too large for Int, clears the field.
                    OutlinedTextField(
                        value = state.port?.toString().orEmpty(),
                        onValueChange = {
                            state = state.copy(port = it.toIntOrNull())
                            onInvalidateTest()
                        },
                        label = { Text(stringResource(R.string.conn_port_placeholder)) },
                        isError = errors[ConnectionField.Port] != null,
                        supportingText = { errors[ConnectionField.Port]?.let { Text(it) } },
                        modifier = Modifier
                            .focusRequester(requester(ConnectionFormFieldTarget.Port))
                            .focusProperties {
                                up = upRequester(ConnectionFormFieldTarget.Port)
                                down = downRequester(ConnectionFormFieldTarget.Port)
                            },
                    )
                    // Username follows the same pattern: each keystroke copies the form and
                    // invalidates any earlier test result.
                    OutlinedTextField(
                        value = state.username,
                        onValueChange = {
                            state = state.copy(username = it)
                            onInvalidateTest()
                        },
                        label = { Text(stringResource(R.string.conn_username_placeholder)) },
                        isError = errors[ConnectionField.Username] != null,
                        supportingText = { errors[ConnectionField.Username]?.let { Text(it) } },
                        modifier = Modifier
                            .focusRequester(requester(ConnectionFormFieldTarget.Username))
                            .focusProperties {
                                up = upRequester(ConnectionFormFieldTarget.Username)
                                down = downRequester(ConnectionFormFieldTarget.Username)
                            },
                    )
                    OutlinedTextField(
                        value = state.password,
                        onValueChange = {
                            state = state.copy(password = it)
                            onInvalidateTest()
                        },
                        label = { Text(stringResource(R.string.conn_password_placeholder)) },
                        isError = errors[ConnectionField.Password] != null,
                        supportingText = { errors[ConnectionField.Password]?.let { Text(it) } },
                        modifier = Modifier
                            .focusRequester(requester(ConnectionFormFieldTarget.Password))
                            .focusProperties {
                                up = upRequester(ConnectionFormFieldTarget.Password)
                                // If Password is last in the order, index + 1 is out of range, so
                                // down goes to the Test button.
                                down = downRequester(ConnectionFormFieldTarget.Password)
                            },
                    )
                }
                else -> {
                    // Every non-Xtream type gets only the name and URL fields. The Xtream values
                    // stay in the state but are not shown.
                    OutlinedTextField(
                        value = state.name,
                        onValueChange = {
                            state = state.copy(name = it)
                            onInvalidateTest()
                        },
                        label = { Text(stringResource(R.string.conn_name_placeholder)) },
                        isError = errors[ConnectionField.Name] != null,
                        supportingText = { errors[ConnectionField.Name]?.let { Text(it) } },
                        modifier = Modifier
                            .focusRequester(requester(ConnectionFormFieldTarget.Name))
                            .focusProperties {
                                up = upRequester(ConnectionFormFieldTarget.Name)
                                down = downRequester(ConnectionFormFieldTarget.Name)
                            },
                    )
                    OutlinedTextField(
                        value = state.m3uUrl,
                        onValueChange = {
                            state = state.copy(m3uUrl = it)
                            onInvalidateTest()
                        },
                        label = { Text(stringResource(R.string.conn_m3u_url_placeholder)) },
                        isError = errors[ConnectionField.M3uUrl] != null,
                        supportingText = { errors[ConnectionField.M3uUrl]?.let { Text(it) } },
                        modifier = Modifier
                            .focusRequester(requester(ConnectionFormFieldTarget.M3uUrl))
                            .focusProperties {
                                up = upRequester(ConnectionFormFieldTarget.M3uUrl)
                                // When M3uUrl is last, down resolves to the Test button, the same
                                // way the Xtream branch ends.
                                down = downRequester(ConnectionFormFieldTarget.M3uUrl)
                            },
                    )
                }
            }
            // The banner appears for every state except Idle, including Testing, alongside the
            // spinner.
            if (testState !is ConnectionTestState.Idle) {
                ConnectionTestBanner(testState)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Tests the local edits as they are, which may never have been saved. Any later
                // edit calls onInvalidateTest.
                Button(
                    onClick = { onTest(state) },
                    enabled = !operationRunning,
                    modifier = Modifier
                        .focusRequester(testFocus)
                        .focusProperties {
                            // Mirrors downRequester: the last field goes down to Test, and Test
                            // goes back up to the last field. Down continues to Save.
                            up = lastFieldFocus
                            down = lastFocus
                        },
                ) {
                    Text(stringResource(R.string.conn_test))
                }
                // The spacer and spinner are added only while testing, so the row otherwise holds
                // just the button.
                if (testing) {
                    Spacer(Modifier.width(16.dp))
                    CircularProgressIndicator(
                        modifier = Modifier.size(24.dp),
                        color = Color.White,
                        strokeWidth = 3.dp,
                    )
                }
            }
            // No validation happens here. Problems come back through the errors map and appear
            // under the matching field.
            Button(
                onClick = { onSave(state) },
                enabled = !operationRunning,
                modifier = Modifier
                    .focusRequester(lastFocus)
                    .focusProperties {
                        // Only up is set. Down from Save keeps the default focus search.
                        up = testFocus
                    },
            ) {
                Text(stringResource(R.string.conn_save_reload))
            }
        }
    }
}
