/*
 * Units in which remaining trial time is counted and shown.
 */
package com.melsazo.app.shared.license

enum class TrialRemainingUnit { Days, Hours }
