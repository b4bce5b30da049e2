/*
 * Keeps at most one value per key; registering under a key that is already present replaces the
 * earlier value.
 */
package com.melsazo.app.shared.epg

class GuideFocusRegistry<T : Any> {
    private val values = mutableMapOf<GuideFocusKey, T>()

    val size: Int get() = values.size

    fun register(key: GuideFocusKey, value: T) {
        values[key] = value
    }

    fun find(key: GuideFocusKey): T? = values[key]

    fun unregister(key: GuideFocusKey, value: T) {
        // The identity check stops an older owner from removing a value that a newer register
        // stored under the same key.
        if (values[key] === value) values.remove(key)
    }

    fun clear() {
        values.clear()
    }
}
