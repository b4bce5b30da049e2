package com.melsazo.app

import com.melsazo.app.shared.catalog.live.LiveChannelId

/** Channel click handler that ignores the clicked channel. */
internal val NullChannelClick: (LiveChannelId) -> Nothing? = { null }
