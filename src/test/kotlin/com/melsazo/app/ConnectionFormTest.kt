/*
 * Renders the connection form alone under Robolectric on a TV-sized landscape screen. The tests
 * read each field label's top edge in root coordinates to check top-to-bottom order. They also
 * check which field messages appear for a given error map. The form's callbacks are no-ops, and
 * its test state is fixed at idle.
 */
package com.melsazo.app

import android.content.Context
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import com.melsazo.app.shared.domain.connection.ConnectionField
import com.melsazo.app.shared.domain.connection.ConnectionType
import com.melsazo.app.shared.presentation.connection.ConnectionForm
import com.melsazo.app.shared.presentation.connection.ConnectionTestState
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The qualifiers give a 960x540dp landscape television screen, so the form lays out as on a TV.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class ConnectionFormTest {
    @get:Rule
    val compose = createComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * Only the connection type and the error map vary between tests; everything else is held idle
     * with empty callbacks.
     */
    private fun show(type: ConnectionType, errors: Map<ConnectionField, String> = emptyMap()) =
        compose.setContent {
            ForgeConnectionForm(
                initial = ConnectionForm(type = type),
                errors = errors,
                testState = ConnectionTestState.Idle,
                operationRunning = false,
                onSave = {},
                onTest = {},
                onInvalidateTest = {},
                onCancel = {},
            )
        }

    /**
     * The label is found by its resolved text. fetchSemanticsNode fails unless exactly one node
     * matches, so each label must appear once.
     */
    private fun topOf(labelRes: Int): Float =
        compose.onNodeWithText(context.getString(labelRes)).fetchSemanticsNode().boundsInRoot.top

    @Test
    fun xtreamFieldsComeInOrderAndAnErrorShowsTheFieldsOwnMessage() {
        // The server URL error carries arbitrary text so the test can tell whether the form shows
        // it or its own message.
        show(ConnectionType.Xtream, mapOf(ConnectionField.SERVER_URL to "stored text"))
        val labels = listOf(
            R.string.conn_field_display_name,
            R.string.conn_field_server_url,
            R.string.conn_field_username,
            R.string.conn_field_password,
            R.string.conn_field_epg_url,
        )
        val tops = labels.map(::topOf)
        // Sorted tops equal to the given order means the labels run from top to bottom as listed.
        assertEquals(tops.sorted(), tops)
        // Distinct tops mean no two fields share a row.
        assertEquals(tops.size, tops.distinct().size)
        // The field's own message appears and the passed text does not. The username, which has no
        // error, shows no message.
        compose.onNodeWithText(context.getString(R.string.cs_field_server_url)).assertExists()
        compose.onNodeWithText("stored text").assertDoesNotExist()
        compose.onNodeWithText(context.getString(R.string.cs_field_username)).assertDoesNotExist()
    }

    @Test
    fun m3uFormAsksForNameThenPlaylistThenGuide() {
        // An M3u form has its own fields: name, playlist URL and guide URL, with no server or
        // username fields.
        show(ConnectionType.M3u)
        val tops = listOf(R.string.conn_field_display_name, R.string.conn_field_playlist_url, R.string.conn_field_epg_url)
            .map(::topOf)
        assertEquals(tops.sorted(), tops)
        compose.onNodeWithText(context.getString(R.string.conn_field_server_url)).assertDoesNotExist()
        compose.onNodeWithText(context.getString(R.string.conn_field_username)).assertDoesNotExist()
    }
}
