/*
 * Lists three search keys: Activate, Back and a catch-all Other value.
 */
package com.melsazo.app

internal enum class TvSearchKey { Activate, Back, Other }
