/*
 * Two outcomes of a local write: Saved or Failed.
 */
package com.melsazo.app

enum class LocalWriteResult {
    Saved,
    Failed,
}
