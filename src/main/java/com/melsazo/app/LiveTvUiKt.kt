package com.melsazo.app

import com.melsazo.app.shared.presentation.live.LiveLogoDiagnostics

// Logo diagnostics are accepted but not reported anywhere.
private fun debugLiveLogo(logo: LiveLogoDiagnostics) = Unit
