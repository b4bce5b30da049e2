/*
 * Categories of artwork load failure, from cancellation and HTTP errors to decoding and I/O.
 */
package com.melsazo.app

enum class ArtworkFailure { Cancelled, Http, Timeout, Tls, Dns, NetworkPolicy, Protocol, Decode, Io, Request }
