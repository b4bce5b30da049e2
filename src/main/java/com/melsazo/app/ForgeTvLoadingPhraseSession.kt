package com.melsazo.app

import kotlin.random.Random

/**
 * Loading-phrase selector shared across callers. Keeps one bag per phrase list and a shared
 * recent window; access is synchronized on a lock.
 */
class ForgeTvLoadingPhraseSession(
    private val random: Random = Random.Default,
    recentWindowSize: Int = 4,
) {
    private val lock = Any()
    private val recentLimit = recentWindowSize.coerceAtLeast(1)
    private val recent = mutableListOf<String>()
    /**
     * Keyed by list contents after de-duplication, so the same phrases in a different order get a
     * separate bag.
     */
    private val bags = mutableMapOf<List<String>, ForgeTvLoadingPhraseBag>()

    fun next(phrases: List<String>): String = synchronized(lock) {
        val distinct = phrases.distinct()
        require(distinct.isNotEmpty()) { "Loading phrases must not be empty" }
        // Each bag also keeps its own recent window, alongside the shared one below.
        val bag = bags.getOrPut(distinct) { ForgeTvLoadingPhraseBag(distinct, random, recentLimit) }
        // The shared window is passed as blocked, so a phrase just shown from another list is
        // avoided here too.
        val selected = bag.next(recent.toSet())
        recent += selected
        while (recent.size > recentLimit) recent.removeAt(0)
        selected
    }
}
