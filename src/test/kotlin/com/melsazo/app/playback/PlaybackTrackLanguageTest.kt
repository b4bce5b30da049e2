/*
 * Tests two track helpers. One chooses preferred audio and subtitle languages against the tracks a
 * stream actually offers, and falls back to defaults. The other makes duplicate track labels
 * distinct. Preferences are normalized first. Then each list keeps only languages that match a
 * supported track, and a list left empty is replaced by the matching default list. Labels are
 * numbered by how often they have appeared, and a label that is a URL with a query yields null.
 */
package com.melsazo.app.playback

import com.melsazo.app.shared.presentation.playback.PlaybackTrack
import com.melsazo.app.shared.presentation.playback.PlaybackTrackType
import com.melsazo.app.shared.presentation.playback.PlaybackTracks
import org.junit.Assert.assertEquals
import org.junit.Test

class PlaybackTrackLanguageTest {
    /**
     * Tracks default to supported audio. Only the supported flag and the type vary between cases.
     */
    private fun track(id: String, label: String, language: String?, supported: Boolean = true, type: PlaybackTrackType = PlaybackTrackType.Audio) =
        PlaybackTrack(id, type, label, language, selected = false, supported = supported)

    @Test
    fun preferredLanguagesApplyOnlyWhenASupportedTrackHasThem() {
        val tracks = PlaybackTracks(
            audio = listOf(track("a1", "English", "eng"), track("a2", "Deutsch", "de", supported = false)),
            subtitles = listOf(track("s1", "Français", "fr", type = PlaybackTrackType.Subtitle)),
        )
        val defaults = PlaybackLanguages(audio = listOf("it"), subtitles = listOf("es"))
        // " DE " and "und" are dropped: after normalizing, one matches only the unsupported German
        // track, and the other matches no track.
        val chosen = PlaybackLanguages(audio = listOf(" DE ", "en-GB", "und"), subtitles = listOf("pt-BR"))
            .normalized()
            .forTracks(tracks, defaults)
        // German has no supported track and English matches by its primary language; no subtitle
        // preference matches, so the subtitles keep the player's defaults.
        assertEquals(PlaybackLanguages(audio = listOf("en-GB"), subtitles = listOf("es")), chosen)
    }

    @Test
    fun repeatedTrackLabelsAreNumbered() {
        // The first English stays as it is. Later copies get " 2" and " 3" in order of appearance,
        // even with a different label between them.
        val labels = uniqueLabels(
            listOf(track("1", "English", "en"), track("2", "English", "en"), track("3", "Deutsch", "de"), track("4", "English", "en")),
        ).map { it.label }
        assertEquals(listOf("English", "English 2", "Deutsch", "English 3"), labels)
        // A URL with a query string is not accepted as a label.
        assertEquals(null, "http://host/sub.vtt?token=1".safeTrackLabel())
    }
}
