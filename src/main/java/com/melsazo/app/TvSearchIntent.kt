/*
 * Lists six search intents, from Activate through ImeDismissed, as plain enum values.
 */
package com.melsazo.app

internal enum class TvSearchIntent { Activate, EditorFocused, EditorFocusLost, FocusRequestFailed, Back, ImeDismissed }
