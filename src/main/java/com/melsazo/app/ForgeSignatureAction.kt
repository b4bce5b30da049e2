package com.melsazo.app

/** Scope-bound TV gateway cancellation, deliberately cancel-only over the Compose bridge. */
internal enum class ForgeSignatureAction { Cancel, Back }
