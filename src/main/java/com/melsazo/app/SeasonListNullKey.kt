/*
 * Ignores its argument and returns null for every input.
 */
package com.melsazo.app

private val SeasonListNullKey: (Any) -> Any? = { null }
