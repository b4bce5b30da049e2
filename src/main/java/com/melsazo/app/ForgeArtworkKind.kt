/*
 * Names the two artwork kinds an item can request: Backdrop and Poster.
 */
package com.melsazo.app

enum class ForgeArtworkKind { Backdrop, Poster }
