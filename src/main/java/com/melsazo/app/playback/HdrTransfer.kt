/*
 * Names the two HDR transfer kinds, HLG and PQ, with no attached data.
 */
package com.melsazo.app.playback

enum class HdrTransfer { Hlg, Pq }
