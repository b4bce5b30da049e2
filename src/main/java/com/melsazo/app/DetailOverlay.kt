/*
 * Names three overlay states: Options, Rename and Delete, private to this file.
 */
package com.melsazo.app

private enum class DetailOverlay { Options, Rename, Delete }
