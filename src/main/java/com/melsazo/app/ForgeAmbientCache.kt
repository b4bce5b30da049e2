/*
 * Maps URLs to image info, keeping at most maxEntries and evicting the least recently used.
 */
package com.melsazo.app

import java.util.LinkedHashMap

/**
 * Bounded LRU of decoded ambient image info, keyed by URL.
 */
internal class ForgeAmbientCache(private val maxEntries: Int) {
    /**
     * Access order makes get count as use; eviction runs after each put.
     */
    private val map = object : LinkedHashMap<String, ForgeImageInfo>(16, 0.75f, true) {
        override fun removeEldestEntry(
            eldest: MutableMap.MutableEntry<String, ForgeImageInfo>?,
        ) = size > maxEntries
    }

    val size: Int get() = map.size
    fun get(url: String): ForgeImageInfo? = map[url]
    fun put(url: String, info: ForgeImageInfo) { map[url] = info }
}
