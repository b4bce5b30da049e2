/*
 * The four directions that guide navigation can move in.
 */
package com.melsazo.app.shared.epg

enum class GuideDirection { Up, Down, Left, Right }
