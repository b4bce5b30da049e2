/*
 * Adapts a media3 PlayerView to PlaybackPresentation by turning PictureScale into a resize mode
 * and SubtitleTextStyle into caption settings, and classifies subtitle formats by MIME type. apply
 * remembers the last scale and style it set and skips repeated work, so calling it on every
 * refresh costs little. A null style restores embedded styles and font sizes with the default
 * caption style.
 */
package com.melsazo.app.playback

import android.view.View
import androidx.annotation.OptIn
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.UnstableApi
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.PlayerView
import androidx.media3.ui.R
import androidx.media3.ui.SubtitleView

internal class PlayerViewPresentation(private val view: PlayerView) : PlaybackPresentation {
    private var appliedScale: PictureScale? = null
    private var appliedStyle: SubtitleTextStyle? = null
    /**
     * Scaling needs the content frame in the view's layout; both capabilities are fixed at
     * construction.
     */
    override val canScale: Boolean = view.findViewById<View?>(R.id.exo_content_frame) != null
    override val hasSubtitles: Boolean = view.subtitleView != null

    override fun apply(scale: PictureScale, style: SubtitleTextStyle?) {
        if (canScale && appliedScale != scale) {
            view.resizeMode = when (scale) {
                PictureScale.Fit -> AspectRatioFrameLayout.RESIZE_MODE_FIT
                PictureScale.Fill -> AspectRatioFrameLayout.RESIZE_MODE_FILL
                PictureScale.Zoom -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            }
            appliedScale = scale
        }
        val subtitles = view.subtitleView ?: return
        // Relies on SubtitleTextStyle equality to skip reapplying; a first call with null also
        // returns here because appliedStyle starts null.
        if (appliedStyle == style) return
        appliedStyle = style
        subtitles.setApplyEmbeddedStyles(style == null)
        subtitles.setApplyEmbeddedFontSizes(style == null)
        // relativeSize multiplies the default fraction, for example 1.5 makes text one and a half
        // times the default size.
        subtitles.setFractionalTextSize(SubtitleView.DEFAULT_TEXT_SIZE_FRACTION * (style?.relativeSize ?: 1F))
        subtitles.setStyle(
            if (style == null) CaptionStyleCompat.DEFAULT
            else CaptionStyleCompat(
                style.foregroundArgb,
                style.backgroundArgb,
                CaptionStyleCompat.DEFAULT.windowColor,
                when (style.edge) {
                    SubtitleEdge.None -> CaptionStyleCompat.EDGE_TYPE_NONE
                    SubtitleEdge.Outline -> CaptionStyleCompat.EDGE_TYPE_OUTLINE
                    SubtitleEdge.DropShadow -> CaptionStyleCompat.EDGE_TYPE_DROP_SHADOW
                    SubtitleEdge.Raised -> CaptionStyleCompat.EDGE_TYPE_RAISED
                    SubtitleEdge.Depressed -> CaptionStyleCompat.EDGE_TYPE_DEPRESSED
                },
                style.outlineArgb ?: CaptionStyleCompat.DEFAULT.edgeColor,
                CaptionStyleCompat.DEFAULT.typeface
            )
        )
    }
}

@OptIn(UnstableApi::class)
internal fun subtitleFormatMime(sampleMimeType: String?, codecs: String?): String? =
    if (sampleMimeType == MimeTypes.APPLICATION_MEDIA3_CUES) codecs else sampleMimeType

@OptIn(UnstableApi::class)
internal fun subtitleKind(sampleMimeType: String?, codecs: String?): SubtitleKind =
    when (subtitleFormatMime(sampleMimeType, codecs)) {
        // Text formats can take a custom caption style; Bitmap ones cannot, which refresh uses to
        // gate styling.
        MimeTypes.TEXT_VTT, MimeTypes.APPLICATION_SUBRIP, MimeTypes.TEXT_SSA,
        MimeTypes.APPLICATION_TX3G, MimeTypes.APPLICATION_TTML, MimeTypes.APPLICATION_MP4VTT,
        MimeTypes.APPLICATION_CEA608, MimeTypes.APPLICATION_MP4CEA608,
        MimeTypes.APPLICATION_CEA708 -> SubtitleKind.Text
        MimeTypes.APPLICATION_PGS, MimeTypes.APPLICATION_DVBSUBS,
        MimeTypes.APPLICATION_VOBSUB -> SubtitleKind.Bitmap
        else -> SubtitleKind.Unknown
    }
