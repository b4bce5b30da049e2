/*
 * Enumerates the four values a parental decision can take.
 */
package com.melsazo.app.shared.parental

enum class ParentalDecision { Allowed, RequiresPin, UnresolvedIdentity, SecurityUnavailable }
