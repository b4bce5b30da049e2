/*
 * Holds the fixed choice lists for the playback settings rows and the string resource that labels
 * each choice. Lists backed by enums come straight from values(), so rows follow declaration
 * order. Language tags are plain strings rather than AppLanguage values. languageChoices and
 * languageLabelRes both work from languageTags, and languageLabelRes reuses ForgeLanguageOptions
 * labels so a language is named the same way in both settings screens.
 */
package com.melsazo.app.settings

import androidx.annotation.StringRes
import com.melsazo.app.R
import com.melsazo.app.i18n.AppLanguage
import com.melsazo.app.shared.preferences.player.PictureMode
import com.melsazo.app.shared.preferences.player.SkipIntervals
import com.melsazo.app.shared.preferences.player.SubtitleBackgroundColor
import com.melsazo.app.shared.preferences.player.SubtitleEdgeStyle
import com.melsazo.app.shared.preferences.player.SubtitleMode
import com.melsazo.app.shared.preferences.player.SubtitleTextColor

/** Stable UI option lists for the playback rows. */
object ForgePlaybackOptions {
    val pictureModes: List<PictureMode> = PictureMode.values().toList()
    val subtitleModes: List<SubtitleMode> = SubtitleMode.values().toList()
    val textColors: List<SubtitleTextColor> = SubtitleTextColor.values().toList()
    val backgroundColors: List<SubtitleBackgroundColor> = SubtitleBackgroundColor.values().toList()
    val edgeStyles: List<SubtitleEdgeStyle> = SubtitleEdgeStyle.values().toList()
    /**
     * Skip intervals are taken as they are from SkipIntervals, which sets their values and order.
     */
    val skipBackward: List<Int> = SkipIntervals.backwardSeconds
    val skipForward: List<Int> = SkipIntervals.forwardSeconds
    /**
     * The range 50..200 step 25 yields 50, 75, 100, 125, 150, 175 and 200, which is seven sizes
     * with 100 in the middle.
     */
    val sizePercents: List<Int> = (50..200 step 25).toList()
    /**
     * These steps sit inside the 0..100 range that ForgePlaybackEdits.previewBackgroundAlpha
     * clamps to, so 25 previews as alpha 0.25.
     */
    val opacityPercents: List<Int> = listOf(0, 25, 50, 75, 100)

    /**
     * Language tags offered in the dialogs: null first, then the app locales
     * (en/es/fr/de/it + pt-pt/pt-br). When a current tag is not in this list,
     * [languageChoices] appends it so the dialog can preselect and save it.
     */
    val languageTags: List<String?> = listOf(
        null,
        "en",
        "es",
        "fr",
        "de",
        "it",
        "pt-pt",
        "pt-br",
    )

    /** Option tags for a modal: [languageTags] plus the persisted account [current] when it is outside the list. */
    fun languageChoices(current: String?): List<String?> {
        // Membership is an exact string match, so a saved "pt-BR" does not match "pt-br" and gets
        // appended. A null or listed tag returns the shared list unchanged.
        return if (current == null || current in languageTags) {
            languageTags
        } else {
            // For example, current "ja" yields the eight listed tags plus "ja" at the end. The +
            // builds a new list, so languageTags itself is never changed.
            languageTags + current
        }
    }

    /** Localized label for the app locales; null for a null tag and any other tag. */
    @StringRes
    fun languageLabelRes(tag: String?): Int? =
        when (tag) {
            "en" -> ForgeLanguageOptions.labelRes(AppLanguage.EnUs)
            "es" -> ForgeLanguageOptions.labelRes(AppLanguage.EsEs)
            "fr" -> ForgeLanguageOptions.labelRes(AppLanguage.FrFr)
            "de" -> ForgeLanguageOptions.labelRes(AppLanguage.DeDe)
            "it" -> ForgeLanguageOptions.labelRes(AppLanguage.ItIt)
            "pt-pt" -> ForgeLanguageOptions.labelRes(AppLanguage.PtPt)
            "pt-br" -> ForgeLanguageOptions.labelRes(AppLanguage.PtBr)
            else -> null
        }

    /**
     * Like the other label functions below, this when has no else branch, so adding an enum entry
     * forces a new label mapping here.
     */
    @StringRes
    fun pictureLabelRes(m: PictureMode): Int = when (m) {
        PictureMode.Fit -> R.string.settings_playback_picture_fit
        PictureMode.Zoom -> R.string.settings_playback_picture_zoom
        PictureMode.Fill -> R.string.settings_playback_picture_fill
    }

    @StringRes
    fun subtitleModeLabelRes(m: SubtitleMode): Int = when (m) {
        // SubtitleMode has only these two entries, so the row offers just two choices.
        SubtitleMode.Auto -> R.string.settings_playback_mode_auto
        SubtitleMode.Off -> R.string.settings_playback_mode_off
    }

    @StringRes
    fun textColorLabelRes(c: SubtitleTextColor): Int = when (c) {
        // Every text color gets its own resource, and each key follows the enum name.
        SubtitleTextColor.White -> R.string.settings_playback_color_white
        SubtitleTextColor.Yellow -> R.string.settings_playback_color_yellow
        SubtitleTextColor.Green -> R.string.settings_playback_color_green
        SubtitleTextColor.Cyan -> R.string.settings_playback_color_cyan
        SubtitleTextColor.Blue -> R.string.settings_playback_color_blue
        SubtitleTextColor.Magenta -> R.string.settings_playback_color_magenta
        SubtitleTextColor.Red -> R.string.settings_playback_color_red
    }

    @StringRes
    fun backgroundLabelRes(c: SubtitleBackgroundColor): Int = when (c) {
        // Background color keys use the shorter bg prefix, so they stay apart from the text color
        // keys.
        SubtitleBackgroundColor.Black -> R.string.settings_playback_bg_black
        SubtitleBackgroundColor.White -> R.string.settings_playback_bg_white
        SubtitleBackgroundColor.Gray -> R.string.settings_playback_bg_gray
        SubtitleBackgroundColor.Blue -> R.string.settings_playback_bg_blue
    }

    @StringRes
    fun edgeLabelRes(e: SubtitleEdgeStyle): Int = when (e) {
        SubtitleEdgeStyle.None -> R.string.settings_playback_edge_none
        SubtitleEdgeStyle.Outline -> R.string.settings_playback_edge_outline
        // DropShadow maps to the shortened edge_shadow key, while the other entries follow their
        // enum names.
        SubtitleEdgeStyle.DropShadow -> R.string.settings_playback_edge_shadow
        SubtitleEdgeStyle.Raised -> R.string.settings_playback_edge_raised
        SubtitleEdgeStyle.Depressed -> R.string.settings_playback_edge_depressed
    }
}
