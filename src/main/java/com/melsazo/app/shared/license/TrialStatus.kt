/*
 * Two trial states: still running, or past its expiry.
 */
package com.melsazo.app.shared.license

enum class TrialStatus { Active, Expired }
