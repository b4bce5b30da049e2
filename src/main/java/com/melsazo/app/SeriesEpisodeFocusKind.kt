/*
 * Tells whether an episode focus target is its row or its eye.
 */
package com.melsazo.app

enum class SeriesEpisodeFocusKind {
    Row,
    Eye,
}
