package com.melsazo.app

/** Pure manual-order transaction. The source list is committed only after confirmation. */
internal data class ForgeReorderSession<K>(
    val key: K,
    val origin: List<K>,
    val preview: List<K>
) {
    /**
     * Order-sensitive: moving back to the origin order reads as unchanged.
     */
    val changed: Boolean get() = preview != origin
    /**
     * Yields -1 when key is absent from preview.
     */
    val position: Int get() = preview.indexOf(key)
}
