/*
 * Enumerates eight ways a load surface can show skeleton, content, empty or error.
 */
package com.melsazo.app

enum class ForgeLoadSurfaceMode {
    Skeleton,
    ContentWithRefresh,
    ContentWithPartialNotice,
    ContentWithInlineError,
    Content,
    Empty,
    Error,
    Cancelled,
}
