package com.melsazo.app

/** Lock filter: all rows, only locked rows, or only unlocked rows. */
enum class ForgeLockFilter { All, Locked, Unlocked }
