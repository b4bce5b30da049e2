/*
 * Tells how a diagnostic value was obtained, or that this is unknown.
 */
package com.melsazo.app

enum class CinematicDiagSource {
    Measured,
    Declared,
    Estimated,
    Unknown,
}
