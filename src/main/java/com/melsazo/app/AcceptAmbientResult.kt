package com.melsazo.app

/**
 * An ambient image result counts only for the url still wanted; a late load of an earlier url,
 * or any load while no url is wanted, is dropped.
 */
internal fun acceptAmbientResult(loadedUrl: String, currentUrl: String?): Boolean = loadedUrl == currentUrl
