package com.melsazo.app

import kotlin.random.Random

/**
 * Shuffled-bag selection for loading copy.
 *
 * A fresh shuffled permutation of all phrases is generated only when the previous permutation is
 * exhausted, so every phrase appears before any phrase repeats and immediate/near repeats are
 * explicitly avoided. The random source is injectable.
 */
class ForgeTvLoadingPhraseBag(
    phrases: List<String>,
    private val random: Random = Random.Default,
    recentWindowSize: Int = 4,
) {
    /**
     * Duplicates are dropped so a phrase can't appear twice in one permutation.
     */
    private val source = phrases.distinct()
    /**
     * At least 1, so the last returned phrase is always remembered for the no-immediate-repeat
     * rule.
     */
    private val recentLimit = recentWindowSize.coerceAtLeast(1)
    private val recent = mutableListOf<String>()
    private var bag = mutableListOf<String>()

    init {
        require(source.isNotEmpty()) { "Loading phrases must not be empty" }
    }

    fun next(blockedPhrases: Set<String> = emptySet()): String {
        if (bag.isEmpty()) refill()
        // Phrases from this bag's recent window and the caller's set are both skipped when
        // possible.
        val blocked = recent.toSet() + blockedPhrases
        val eligible = bag.indexOfFirst { it !in blocked }
        // All remaining candidates are recent or caller-blocked. Take any of them, but never
        // immediately repeat the last value returned by this bag.
        val index = when {
            eligible >= 0 -> eligible
            else -> bag.indexOfFirst { it != recent.lastOrNull() }.coerceAtLeast(0)
        }
        // Removing the pick means each phrase is drawn at most once per permutation.
        val selected = bag.removeAt(index)
        recent += selected
        while (recent.size > recentLimit) recent.removeAt(0)
        return selected
    }

    private fun refill() {
        bag = source.shuffled(random).toMutableList()
        val last = recent.lastOrNull()
        // A new permutation must not open with the phrase just returned. With a single phrase no
        // alternative exists, so it repeats.
        if (last != null && bag.size > 1 && bag.first() == last) {
            val swapIndex = bag.indexOfFirst { it != last }
            val first = bag.first()
            bag[0] = bag[swapIndex]
            bag[swapIndex] = first
        }
    }
}
