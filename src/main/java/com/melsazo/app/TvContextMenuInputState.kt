/*
 * Lists the two context-menu input states, AwaitingOriginRelease and Armed.
 */
package com.melsazo.app

internal enum class TvContextMenuInputState { AwaitingOriginRelease, Armed }
