/*
 * Turns a suspending write into Saved, or into Failed when it throws an ordinary exception.
 */
package com.melsazo.app

import java.util.concurrent.CancellationException

internal suspend fun persistLocalAction(write: suspend () -> Unit): LocalWriteResult = try {
    write()
    LocalWriteResult.Saved
} catch (caught: CancellationException) {
    // Caught before Exception, of which it is a subtype, and rethrown so coroutine cancellation
    // still propagates.
    throw caught
} catch (ignored: Exception) {
    LocalWriteResult.Failed
}
