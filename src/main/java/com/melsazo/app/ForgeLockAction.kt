package com.melsazo.app

/** Action-bar targets. The right action is Save when saving is possible, else Cancel. */
enum class ForgeLockAction { Cancel, Save }
