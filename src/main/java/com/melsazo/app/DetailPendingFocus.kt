/*
 * Holds a list of String keys named before and an optional focused key.
 */
package com.melsazo.app

internal class DetailPendingFocus(val before: List<String>, val focusedKey: String?)
