/*
 * IDENTITY is still sniffed for a gzip header before it is decoded as-is.
 */
package com.melsazo.app.shared.epg

enum class EpgCompression { IDENTITY, GZIP, DEFLATE }
