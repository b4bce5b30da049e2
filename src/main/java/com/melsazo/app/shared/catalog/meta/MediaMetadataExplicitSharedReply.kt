/*
 * Suspends until the outer deferred completes, then returns the inner reply deferred.
 */
package com.melsazo.app.shared.catalog.meta

import kotlinx.coroutines.CompletableDeferred

internal suspend fun CompletableDeferred<CompletableDeferred<Any?>>.awaitSharedReply(): CompletableDeferred<Any?> = await()
