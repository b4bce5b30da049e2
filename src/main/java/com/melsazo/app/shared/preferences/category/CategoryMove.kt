/*
 * Reordering directions, each carrying an offset: Up is -1 and Down is +1.
 */
package com.melsazo.app.shared.preferences.category

enum class CategoryMove(val offset: Int) { Up(-1), Down(1) }
