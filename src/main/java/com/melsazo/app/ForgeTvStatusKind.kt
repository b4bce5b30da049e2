/*
 * Enumerates three status kinds: loading, error and empty.
 */
package com.melsazo.app

enum class ForgeTvStatusKind { Loading, Error, Empty }
