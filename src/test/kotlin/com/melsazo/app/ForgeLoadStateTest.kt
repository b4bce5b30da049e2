/*
 * Checks the pure rules for loading surfaces. One rule picks what a surface shows from a load
 * state and whether content is already on screen. Another picks which panel buttons appear, from
 * the state and the allowed actions. The last two pick the first focused button and map an
 * exception to a recoverable error kind.
 */
package com.melsazo.app

import com.melsazo.app.ForgeLoadAction.Back
import com.melsazo.app.ForgeLoadAction.Cancel
import com.melsazo.app.ForgeLoadAction.Retry
import org.junit.Assert.assertEquals
import org.junit.Test

/** What a loading surface shows for a load state, and which buttons its panel offers. */
class ForgeLoadStateTest {
    @Test
    fun surfaceKeepsContentWhileRefreshingAndOffersRetryFirst() {
        val error = ForgeLoadState.Error(ForgeRecoverableErrorKind.Offline)
        // Refreshing with nothing to show yet falls back to the skeleton.
        assertEquals(ForgeLoadSurfaceMode.Skeleton, forgeLoadSurfaceMode(ForgeLoadState.Refreshing, hasContent = false))
        assertEquals(ForgeLoadSurfaceMode.ContentWithRefresh, forgeLoadSurfaceMode(ForgeLoadState.Refreshing, hasContent = true))
        // An error keeps existing content and shows the error inline; without content it fills the
        // surface.
        assertEquals(ForgeLoadSurfaceMode.ContentWithInlineError, forgeLoadSurfaceMode(error, hasContent = true))
        assertEquals(ForgeLoadSurfaceMode.Error, forgeLoadSurfaceMode(error, hasContent = false))

        // Cancel is allowed here but an error never offers it; Retry comes before Back.
        assertEquals(listOf(Retry, Back), forgeLoadActions(error, canRetry = true, canGoBack = true, canCancel = true))
        // While loading, only Cancel is offered, even when retry and back are allowed.
        assertEquals(listOf(Cancel), forgeLoadActions(ForgeLoadState.Initial, canRetry = true, canGoBack = true, canCancel = true))
        // An empty result offers Back only, although canRetry is true.
        assertEquals(listOf(Back), forgeLoadActions(ForgeLoadState.Empty, canRetry = true, canGoBack = true, canCancel = false))
        // retryOnEmpty adds Retry to an empty result.
        assertEquals(listOf(Retry), forgeLoadActions(ForgeLoadState.Empty, true, false, false, retryOnEmpty = true))
        assertEquals(Retry, forgeInitialFocus(listOf(Retry, Back)))
        // The UnknownHostException is found as the cause of the wrapping exception, so the cause
        // chain is examined.
        assertEquals(ForgeRecoverableErrorKind.Offline, forgeRecoverableErrorKind(RuntimeException(java.net.UnknownHostException())))
        // An IOException caused by a CancellationException gives no recoverable kind.
        assertEquals(null, forgeRecoverableErrorKind(java.io.IOException(java.util.concurrent.CancellationException())))
    }
}
