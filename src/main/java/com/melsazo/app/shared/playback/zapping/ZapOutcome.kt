/*
 * Lists the possible outcomes of a zap attempt as a sealed set; only Granted carries a ZapRequest,
 * and the rest are singleton objects.
 */
package com.melsazo.app.shared.playback.zapping

sealed interface ZapOutcome {
    data class Granted(val request: ZapRequest) : ZapOutcome
    data object Denied : ZapOutcome
    data object Superseded : ZapOutcome
    data object UnknownChannel : ZapOutcome
    data object AmbiguousNumber : ZapOutcome
    data object EmptyScope : ZapOutcome
    data object NoPrevious : ZapOutcome
    data object Unchanged : ZapOutcome
}
