package com.melsazo.app

// Key that compares the wrapped screen by identity rather than by equals.
internal class CatalogScreenKey(private val screen: Any) {
    /**
     * Distinct screens give distinct keys even when equal; hashCode uses identity too.
     */
    override operator fun equals(other: Any?) = other is CatalogScreenKey && screen === other.screen
    override fun hashCode() = System.identityHashCode(screen)
}
