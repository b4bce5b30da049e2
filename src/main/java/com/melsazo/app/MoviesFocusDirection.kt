/*
 * Four directions as enum values: Up, Down, Left and Right.
 */
package com.melsazo.app

enum class MoviesFocusDirection { Up, Down, Left, Right }
