/*
 * Renders ForgeCinematicSettingsScreen with different wiring and checks which section titles
 * appear. With only the required arguments, just Language and About are offered. Wiring general
 * settings, connections and the category manager brings their sections. The General section then
 * lists only the settings named in wiredGeneralSettings.
 */
package com.melsazo.app

import android.content.Context
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import com.melsazo.app.settings.ForgeGeneralPreferences
import com.melsazo.app.settings.ForgeGeneralSetting
import com.melsazo.app.settings.ForgeSettingsSectionId
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class SettingsSectionsTest {
    @get:Rule
    val compose = createComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * Counts as shown when any node carries the resource's text, so a title that appears twice
     * still counts once.
     */
    private fun shown(res: Int): Boolean =
        compose.onAllNodesWithText(context.getString(res)).fetchSemanticsNodes().isNotEmpty()

    /**
     * mapOf keeps insertion order, so filtering this map yields resource ids in the listed order,
     * which the list comparisons rely on.
     */
    private fun sectionsShown() = mapOf(
        R.string.settings_general to shown(R.string.settings_general),
        R.string.settings_language to shown(R.string.settings_language),
        R.string.settings_playback_title to shown(R.string.settings_playback_title),
        R.string.nav_connections to shown(R.string.nav_connections),
        R.string.category_manager_eyebrow to shown(R.string.category_manager_eyebrow),
        R.string.settings_about to shown(R.string.settings_about),
    )

    @Test
    fun withoutCallbacksOnlyLanguageAndAboutAreOffered() {
        compose.setContent {
            // Only the four required arguments: the preferences, a change callback and two plain
            // callbacks.
            ForgeCinematicSettingsScreen(ForgeGeneralPreferences(), { _, _ -> }, {}, {})
        }
        assertEquals(
            listOf(R.string.settings_language, R.string.settings_about),
            sectionsShown().filterValues { it }.keys.toList(),
        )
    }

    @Test
    fun wiredSettingsAndEntriesBringTheirSectionsAndGeneralListsOnlyWiredRows() {
        compose.setContent {
            ForgeCinematicSettingsScreen(
                ForgeGeneralPreferences(),
                { _, _ -> },
                {},
                {},
                wiredGeneralSettings = setOf(ForgeGeneralSetting.ShowClock),
                onOpenConnections = {},
                initialSection = ForgeSettingsSectionId.General,
                onOpenCategoryManager = {},
            )
        }
        // With settings, connections and the category manager wired, every section except Playback
        // is shown.
        assertEquals(listOf(R.string.settings_playback_title), sectionsShown().filterValues { !it }.keys.toList())
        assertEquals(true, shown(R.string.settings_cin_show_clock))
        // Reduce motion is not in wiredGeneralSettings, so its row is absent while the Show clock
        // row is present.
        assertEquals(false, shown(R.string.settings_cin_reduce_motion))
    }
}
