/*
 * Holds one observable announcement message; each announce also bumps generation, so repeating
 * identical text still counts as a new change.
 */
package com.melsazo.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class ForgeCollectionFeedback {
    var message by mutableStateOf<String?>(null)
        private set

    var generation by mutableIntStateOf(0)
        private set

    fun announce(text: String) {
        message = text
        generation += 1
    }

    /**
     * Generation stays unchanged here.
     */
    fun clear() {
        message = null
    }
}
