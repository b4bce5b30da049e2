package com.melsazo.app

/** Presentation-only tone for one outcome. */
internal enum class ForgeParentalTone { Grey, Gold, Green, Coral }
