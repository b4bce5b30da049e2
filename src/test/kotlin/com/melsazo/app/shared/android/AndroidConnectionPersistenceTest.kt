/*
 * Covers AndroidConnectionPersistence, which stores connection profiles together with their
 * secrets in separate encrypted shared preferences and tracks the last selected connection. The
 * key store rule backs the encryption. Each test uses its own store created for testing, which
 * keeps test data apart. Profiles come back in the order they were saved with secrets unchanged,
 * and marking one used selects it and records the time. When a secret is missing or cannot be
 * read, the profile is dropped from the list, the bad entry is removed, and the profile cannot be
 * selected.
 */
package com.melsazo.app.shared.android

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.melsazo.app.shared.android.storage.AndroidConnectionPersistence
import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.domain.connection.ConnectionProfileValidator
import com.melsazo.app.shared.domain.connection.ConnectionTimestamp
import com.melsazo.app.shared.domain.connection.ConnectionTimestamps
import com.melsazo.app.shared.domain.connection.ConnectionValidationResult
import com.melsazo.app.shared.domain.connection.M3uConnectionDraft
import com.melsazo.app.shared.domain.connection.XtreamConnectionDraft
import com.melsazo.app.stubs.keystore.AndroidKeyStoreRule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AndroidConnectionPersistenceTest {
    @get:Rule
    val keyStore = AndroidKeyStoreRule()

    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * One timestamp is shared by both profiles, so the only later change is the lastUsedAt set by
     * markUsed.
     */
    private val times = ConnectionTimestamps(ConnectionTimestamp(100L))
    /**
     * The password has spaces around it on purpose. The round trip shows they are kept, not
     * trimmed.
     */
    private val xtream = (
        ConnectionProfileValidator.validateXtream(
            ConnectionId.from("x1")!!,
            XtreamConnectionDraft("Home", "http://localhost:8080", "user", " secret ", "http://localhost:8080/epg.xml"),
            times,
        ) as ConnectionValidationResult.Valid
        ).value
    private val m3u = (
        ConnectionProfileValidator.validateM3u(ConnectionId.from("m1")!!, M3uConnectionDraft("List", "http://localhost:8080/tv.m3u?token=t"), times)
            as ConnectionValidationResult.Valid
        ).value

    @Test
    fun profilesAndSecretsRoundTripAndSelectionFollowsThem() = runBlocking {
        val store = AndroidConnectionPersistence.createForTesting(context, "roundtrip")
        store.save(xtream)
        store.save(m3u)
        // list returns the profiles in the order they were saved.
        assertEquals(listOf(xtream, m3u), store.list())
        val loaded = store.findById(xtream.id) as com.melsazo.app.shared.domain.connection.XtreamConnectionProfile
        assertEquals(" secret ", loaded.credentials.password.useSecret { it })
        assertEquals("http://localhost:8080/epg.xml", loaded.epgUrl?.value)
        // markUsed both selects the connection and records its last-used time.
        store.markUsed(m3u.id, ConnectionTimestamp(500L))
        assertEquals(m3u.id, store.lastSelectedConnectionId())
        assertEquals(ConnectionTimestamp(500L), store.findById(m3u.id)?.lastUsedAt)
        // Deleting the selected connection also clears the selection.
        store.delete(m3u.id)
        assertEquals(listOf(xtream), store.list())
        assertNull(store.lastSelectedConnectionId())
    }

    @Test
    fun missingOrUnreadableSecretsDropTheProfile() = runBlocking {
        val store = AndroidConnectionPersistence.createForTesting(context, "broken")
        store.save(xtream)
        store.save(m3u)
        // The secrets file name is built from the name passed to createForTesting, which lets the
        // test change the stored secrets directly.
        val secrets = context.getSharedPreferences("melsazo_encrypted_connection_test_broken", Context.MODE_PRIVATE)
        // Replaces x1's secret with a value the store cannot read, and removes m1's secret
        // entirely.
        secrets.edit().putString("x1", "v2.AAAA.AAAA.AAAA").commit()
        secrets.edit().remove("m1").commit()
        // Both profiles are dropped from the list, and the unreadable entry is deleted while
        // listing.
        assertEquals(emptyList<Any>(), store.list())
        assertNull(secrets.getString("x1", null))
        // Selecting a dropped profile does not count as a selection.
        store.select(xtream.id)
        assertNull(store.lastSelectedConnectionId())
    }
}
