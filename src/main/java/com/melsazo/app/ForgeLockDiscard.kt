package com.melsazo.app

/** Result of the pending-discard confirmation: leave without saving, or return to the editor. */
enum class ForgeLockDiscard { Exit, Stay }
