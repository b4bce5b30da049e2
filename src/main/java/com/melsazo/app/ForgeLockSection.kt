package com.melsazo.app

/** The sections a row can belong to. */
enum class ForgeLockSection { Protected, Visible, Hidden }
