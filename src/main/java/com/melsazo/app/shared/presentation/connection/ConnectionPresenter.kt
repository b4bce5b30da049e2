/*
 * Drives the connection management screens by turning list, add, edit, delete, select and test
 * actions into ConnectionScreen values built from the repository and the last-used selector. Form
 * input is checked by building a profile through ConnectionProfileValidator, and on edit a blank
 * password, playlist URL or EPG URL falls back to the stored value. Tests run through
 * ConnectionChecker and carry generation counters, so a result that arrives after an edit, delete
 * or cancel is dropped. Apart from cancellation, which is rethrown, failures caught here become
 * RecoverableError.
 */
package com.melsazo.app.shared.presentation.connection

import com.melsazo.app.shared.domain.connection.ConnectionField
import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.domain.connection.ConnectionProfile
import com.melsazo.app.shared.domain.connection.ConnectionProfileValidator
import com.melsazo.app.shared.domain.connection.ConnectionRepository
import com.melsazo.app.shared.domain.connection.ConnectionTimestamp
import com.melsazo.app.shared.domain.connection.ConnectionTimestamps
import com.melsazo.app.shared.domain.connection.ConnectionType
import com.melsazo.app.shared.domain.connection.ConnectionValidationResult
import com.melsazo.app.shared.domain.connection.LastUsedConnectionSelector
import com.melsazo.app.shared.domain.connection.M3uConnectionDraft
import com.melsazo.app.shared.domain.connection.M3uConnectionProfile
import com.melsazo.app.shared.domain.connection.XtreamConnectionDraft
import com.melsazo.app.shared.domain.connection.XtreamConnectionProfile
import com.melsazo.app.shared.network.ConnectionCheckResult
import com.melsazo.app.shared.network.ConnectionChecker
import com.melsazo.app.shared.preferences.live.ConnectionPreferencesCleanup
import java.util.concurrent.CancellationException

class ConnectionPresenter(
    private val repository: ConnectionRepository,
    private val selector: LastUsedConnectionSelector,
    private val checker: ConnectionChecker,
    private val nowMillis: () -> Long,
    private val newId: () -> ConnectionId,
    private val preferenceCleanup: ConnectionPreferencesCleanup? = null,
) {
    /**
     * Raised by invalidateFormTest, by each form test start and by cancelAllTests; testForm
     * compares its captured value with this to tell whether its result is still current.
     */
    private var formGeneration = 0
    /**
     * Set while a form check is in flight, so a second testForm call reports Testing instead of
     * starting another check.
     */
    private var formTesting = false
    /**
     * Per-connection generation counters, where a missing id counts as 0. Example: after two
     * invalidations an id maps to 2, so a test started then captures 3.
     */
    private val savedGenerations = mutableMapOf<ConnectionId, Int>()
    /**
     * Latest test state per saved connection, copied into the list screen; a Testing entry here
     * blocks a duplicate testSaved for the same id.
     */
    private val savedTests = mutableMapOf<ConnectionId, ConnectionTestState>()

    suspend fun load(): ConnectionScreen = listScreen()

    suspend fun profile(id: ConnectionId): ConnectionProfile? =
        repository.findById(id)

    fun startAdd(): ConnectionScreen.TypePicker =
        ConnectionScreen.TypePicker

    fun chooseType(type: ConnectionType): ConnectionScreen.Form =
        ConnectionScreen.Form(ConnectionForm(type = type))

    /**
     * Secrets are not copied into the form; the hasExisting flags tell validated() to reuse stored
     * values when those fields stay blank. Opening the editor also drops this profile's saved test
     * result, so a result from before the edit is not shown.
     */
    fun edit(profile: ConnectionProfile): ConnectionScreen.Form {
        invalidateSavedTest(profile.id)
        val xtream = profile as? XtreamConnectionProfile
        return ConnectionScreen.Form(
            ConnectionForm(
            id = profile.id,
            type = profile.type,
            displayName = profile.displayName.value,
            serverUrl = xtream?.serverUrl?.value.orEmpty(),
            username = xtream?.credentials?.username.orEmpty(),
            createdAt = profile.createdAt,
            hasExistingPassword = profile is XtreamConnectionProfile,
            hasExistingPlaylistUrl = profile is M3uConnectionProfile,
            hasExistingEpgUrl = profile.epgUrl != null,
        ))
    }

    fun requestDelete(profile: ConnectionRow): ConnectionScreen.ConfirmDelete =
        ConnectionScreen.ConfirmDelete(profile)

    /**
     * Call on any form field change, so a test already running for the old values returns the
     * plain form instead of its result.
     */
    fun invalidateFormTest() {
        formGeneration += 1
    }

    /**
     * Raising the generation makes a running testSaved for this id discard its outcome, and
     * removing the entry clears the shown state at once.
     */
    fun invalidateSavedTest(id: ConnectionId) {
        savedGenerations[id] = (savedGenerations[id] ?: 0) + 1
        savedTests.remove(id)
    }

    /**
     * After the clear, a still-running saved test finds no generation for its id and drops its
     * result. Resetting formTesting lets a new form test start even before the previous check
     * returns.
     */
    fun cancelAllTests() {
        formGeneration += 1
        formTesting = false
        savedTests.clear()
        savedGenerations.clear()
    }

    suspend fun select(id: ConnectionId): ConnectionScreen =
        persist {
            selector.select(id)
        }

    /**
     * The test state is invalidated before the repository call, so a running test cannot write
     * back a state for the removed id.
     */
    suspend fun delete(id: ConnectionId): ConnectionScreen {
        invalidateSavedTest(id)
        return persist {
            repository.delete(id)
            // The last-used selection is cleared only when it points at the deleted id.
            if (selector.lastSelectedConnectionId() == id) {
                selector.select(null)
            }
            // Cleanup failures are ignored.
            try {
                // A null cleanup skips this step. Catching here keeps a cleanup exception out of
                // persist, so the delete still yields the list screen.
                preferenceCleanup?.clearConnection(id)
            } catch (error: Exception) {
            }
        }
    }

    /**
     * Invalid input returns the form with field errors and saves nothing. Valid input is saved,
     * becomes the last-used selection, and the refreshed list is returned.
     */
    suspend fun submit(form: ConnectionForm): ConnectionScreen {
        val profile = form.validated() ?: return form.formWithErrors()
        return persist {
            repository.save(profile)
            selector.select(profile.id)
        }
    }

    /**
     * progress receives the Testing form before the check runs. The returned form carries the
     * result only if formGeneration was not raised in the meantime.
     */
    suspend fun testForm(
        form: ConnectionForm,
        progress: (ConnectionScreen.Form) -> Unit,
    ): ConnectionScreen.Form {
        // A test already in flight yields Testing without validating or checking again.
        if (formTesting) return ConnectionScreen.Form(form, test = ConnectionTestState.Testing)
        val profile = form.validated() ?: return form.formWithErrors()
        // Pre-increment: with formGeneration at 4 this test captures 5. An edit that raises it to
        // 6 fails the comparison below, and the form comes back without a result.
        val generation = ++formGeneration
        formTesting = true
        progress(ConnectionScreen.Form(form, test = ConnectionTestState.Testing))
        return try {
            val state = check(profile).toState()
            if (generation == formGeneration) {
                ConnectionScreen.Form(form, test = state)
            } else {
                ConnectionScreen.Form(form)
            }
        } finally {
            // Reset in finally, so a checker exception or a cancellation does not leave later form
            // tests blocked.
            formTesting = false
        }
    }

    /**
     * Tests a stored connection and reports through the list screen; progress gets a list with
     * this id marked Testing.
     */
    suspend fun testSaved(
        id: ConnectionId,
        progress: (ConnectionScreen) -> Unit,
    ): ConnectionScreen {
        // A repeated request while this id is testing just returns the current list.
        if (savedTests[id] is ConnectionTestState.Testing) return listScreen()
        // Captured like the form generation. Example: with no counter yet, this test is 1.
        val generation = (savedGenerations[id] ?: 0) + 1
        savedGenerations[id] = generation
        savedTests[id] = ConnectionTestState.Testing
        progress(listScreen())
        return try {
            val profile = repository.findById(id)
            // A profile missing from storage yields a Failure state instead of an exception.
            val state = profile?.let { check(it).toState() }
                ?: ConnectionTestState.Failure("Connection details are unavailable.")
            // Stored only if nothing invalidated this id meanwhile; otherwise the result is
            // dropped.
            if (savedGenerations[id] == generation) savedTests[id] = state
            listScreen()
        } catch (error: CancellationException) {
            if (savedGenerations[id] == generation) savedTests.remove(id)
            throw error
        } catch (error: Exception) {
            if (savedGenerations[id] == generation) savedTests.remove(id)
            ConnectionScreen.RecoverableError
        }
    }

    /**
     * The when has no else branch, so it must cover every ConnectionProfile subtype; a new subtype
     * needs a branch here.
     */
    private suspend fun check(profile: ConnectionProfile): ConnectionCheckResult =
        when (profile) {
            is XtreamConnectionProfile -> checker.checkXtream(profile)
            is M3uConnectionProfile -> checker.checkM3u(profile)
        }

    /**
     * Returns null when invalid. A new form gets a fresh id and a creation time from nowMillis,
     * while an edited form keeps its id and createdAt. The stored profile is loaded only for a
     * form with an id, to supply blank fields.
     */
    private suspend fun ConnectionForm.validated(): ConnectionProfile? {
        val form = this
        val id = form.id ?: newId()
        val timestamps = ConnectionTimestamps(form.createdAt ?: ConnectionTimestamp(nowMillis()))
        val existing = form.id?.let { repository.findById(it) }
        // A typed EPG URL wins. A blank one keeps the stored URL only if the form says one
        // existed; otherwise there is none. Example: epgUrl "" with hasExistingEpgUrl true reuses
        // the stored value.
        val epgUrl = when {
            form.epgUrl.isNotBlank() -> form.epgUrl
            form.hasExistingEpgUrl && existing != null -> existing.epgUrl?.value
            else -> null
        }
        return when (form.type) {
            ConnectionType.M3u -> {
                // isBlank lets whitespace-only input keep the stored URL. If the stored profile is
                // not M3U, the fallback is empty and validation rejects it.
                val playlistUrl = when {
                    form.playlistUrl.isBlank() && form.hasExistingPlaylistUrl ->
                        (existing as? M3uConnectionProfile)?.playlistUrl?.value.orEmpty()
                    else -> form.playlistUrl
                }
                when (
                    val result = ConnectionProfileValidator.validateM3u(
                        id = id,
                        draft = M3uConnectionDraft(form.displayName, playlistUrl, epgUrl),
                        timestamps = timestamps,
                    )
                ) {
                    is ConnectionValidationResult.Valid -> result.value
                    is ConnectionValidationResult.Invalid -> null
                }
            }
            ConnectionType.Xtream -> {
                val password = when {
                    // isEmpty means only a truly empty field keeps the stored secret, and
                    // useSecret { it } reads it out as a string. A stored profile that is not
                    // Xtream yields empty.
                    form.password.isEmpty() && form.hasExistingPassword ->
                        (existing as? XtreamConnectionProfile)?.credentials?.password
                            ?.useSecret { it }.orEmpty()
                    else -> form.password
                }
                when (
                    val result = ConnectionProfileValidator.validateXtream(
                        id = id,
                        draft = XtreamConnectionDraft(
                            displayName = form.displayName,
                            serverUrl = form.serverUrl,
                            username = form.username,
                            password = password,
                            epgUrl = epgUrl,
                        ),
                        timestamps = timestamps,
                    )
                ) {
                    is ConnectionValidationResult.Valid -> result.value
                    is ConnectionValidationResult.Invalid -> null
                }
            }
        }
    }

    /**
     * Rebuilds the same draft as validated() but collects per-field messages instead of a profile.
     * submit and testForm call it only after validated() returned null.
     */
    private suspend fun ConnectionForm.formWithErrors(): ConnectionScreen.Form {
        val form = this
        val errors = mutableMapOf<ConnectionField, String>()
        val id = form.id ?: newId()
        val timestamps = ConnectionTimestamps(form.createdAt ?: ConnectionTimestamp(nowMillis()))
        val existing = form.id?.let { repository.findById(it) }
        val epgUrl = when {
            form.epgUrl.isNotBlank() -> form.epgUrl
            form.hasExistingEpgUrl && existing != null -> existing.epgUrl?.value
            else -> null
        }
        when (form.type) {
            ConnectionType.M3u -> {
                val playlistUrl = when {
                    form.playlistUrl.isBlank() && form.hasExistingPlaylistUrl ->
                        (existing as? M3uConnectionProfile)?.playlistUrl?.value.orEmpty()
                    else -> form.playlistUrl
                }
                ConnectionProfileValidator.validateM3u(
                    id = id,
                    draft = M3uConnectionDraft(form.displayName, playlistUrl, epgUrl),
                    timestamps = timestamps,
                ).addErrors(errors)
            }
            ConnectionType.Xtream -> {
                val password = when {
                    form.password.isEmpty() && form.hasExistingPassword ->
                        (existing as? XtreamConnectionProfile)?.credentials?.password
                            ?.useSecret { it }.orEmpty()
                    else -> form.password
                }
                ConnectionProfileValidator.validateXtream(
                    id = id,
                    draft = XtreamConnectionDraft(
                        displayName = form.displayName,
                        serverUrl = form.serverUrl,
                        username = form.username,
                        password = password,
                        epgUrl = epgUrl,
                    ),
                    timestamps = timestamps,
                ).addErrors(errors)
            }
        }
        return ConnectionScreen.Form(form, errors = errors)
    }

    private fun ConnectionValidationResult<*>.addErrors(
        errors: MutableMap<ConnectionField, String>,
    ) {
        if (this is ConnectionValidationResult.Invalid) {
            // Messages come from the field rather than the validator's error. Because the map
            // keeps one entry per field, a field named by several errors shows one message.
            this.errors.forEach { error -> errors[error.field] = error.field.message() }
        }
    }

    /**
     * Wraps a write: success shows the refreshed list, cancellation is rethrown, and any other
     * exception becomes RecoverableError. listScreen may itself return RecoverableError.
     */
    private suspend fun persist(block: suspend () -> Unit): ConnectionScreen =
        try {
            block()
            listScreen()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            ConnectionScreen.RecoverableError
        }

    private suspend fun listScreen(): ConnectionScreen {
        try {
            // Newest first by last use, falling back to creation time for never-used profiles.
            // Example: one created at 500 and used at 900 sorts before an unused one created at
            // 800.
            val profiles = repository.list().sortedByDescending { it.lastUsedAt?.epochMilliseconds ?: it.createdAt.epochMilliseconds }
            // This returns before pruning, so savedTests is not trimmed when nothing is stored.
            if (profiles.isEmpty()) return ConnectionScreen.Empty
            // Drops test states for ids no longer stored; savedGenerations is left untouched.
            savedTests.keys.retainAll(profiles.map { it.id }.toSet())
            return ConnectionScreen.List(
                profiles = profiles.map { profile ->
                    ConnectionRow(
                        id = profile.id,
                        displayName = profile.displayName.value,
                        type = profile.type,
                        lastUsedAt = profile.lastUsedAt,
                    )
                },
                selectedId = selector.lastSelectedConnectionId(),
                tests = savedTests.toMap(),
            )
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            return ConnectionScreen.RecoverableError
        }
    }

    private fun ConnectionField.message(): String =
        when (this) {
            ConnectionField.DISPLAY_NAME -> "Enter a name for this connection."
            ConnectionField.SERVER_URL -> "Enter a valid HTTP or HTTPS server URL."
            ConnectionField.PLAYLIST_URL -> "Enter a valid HTTP or HTTPS playlist URL."
            ConnectionField.USERNAME -> "Enter the account username."
            ConnectionField.PASSWORD -> "Enter the account password."
            ConnectionField.EPG_URL -> "Enter a valid HTTP or HTTPS EPG URL, or leave it empty."
        }

    /**
     * Cancelled maps to Idle, so a cancelled check shows no result. Only Xtream success carries a
     * label.
     */
    private fun ConnectionCheckResult.toState(): ConnectionTestState =
        when (this) {
            is ConnectionCheckResult.XtreamSuccess -> ConnectionTestState.Success("Account active")
            ConnectionCheckResult.M3uSuccess -> ConnectionTestState.Success()
            ConnectionCheckResult.XtreamCredentialsRejected ->
                ConnectionTestState.Failure("The username or password was not accepted.")
            is ConnectionCheckResult.Failure -> ConnectionTestState.Failure(error.userMessage)
            ConnectionCheckResult.Cancelled -> ConnectionTestState.Idle
        }
}
