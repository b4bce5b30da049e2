/*
 * Three outcomes an update check can reach, from none to mandatory.
 */
package com.melsazo.app.shared.updates

enum class UpdateDecision { UpToDate, Optional, Required }
