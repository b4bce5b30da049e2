/*
 * Adapts parental catalog access into a ZapAuthorizer that checks each live channel as
 * Live-category content by its id value.
 */
@file:JvmName("ZapEngineKt")

package com.melsazo.app.shared.playback.zapping

import com.melsazo.app.shared.catalog.live.LiveChannelId
import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.parental.ParentalCatalogAccess
import com.melsazo.app.shared.parental.ParentalContentRef
import com.melsazo.app.shared.preferences.category.CategoryCatalog

/**
 * The result is returned unchanged, so null still reads as Denied in ZapEngine.submit.
 */
fun ParentalCatalogAccess.zapAuthorizer(): ZapAuthorizer = object : ZapAuthorizer {
    override suspend fun permit(connectionId: ConnectionId, channel: LiveChannelId): (() -> Boolean)? =
        this@zapAuthorizer.permit(connectionId, ParentalContentRef(CategoryCatalog.Live, channel.value))
}
