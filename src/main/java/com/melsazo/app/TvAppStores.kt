/*
 * Builds one set of Android-backed stores per process and hands that same set to every caller.
 * Property initializers run eagerly in declaration order when the instance is built. The
 * collections store receives a lookup bound to the connection store, so the connection store has
 * to be ready first. Startup diagnostics record the connection store's creation on the first build
 * and three reuse events on each later call to get.
 */
package com.melsazo.app

import android.content.Context
import com.melsazo.app.shared.android.storage.AndroidCategoryPreferences
import com.melsazo.app.shared.android.storage.AndroidCollectionsPreferences
import com.melsazo.app.shared.android.storage.AndroidConnectionPersistence
import com.melsazo.app.shared.android.storage.AndroidLiveChannelPreferences
import com.melsazo.app.shared.android.storage.AndroidPlayerPreferences
import com.melsazo.app.shared.android.storage.AndroidStartupDiagnostics
import com.melsazo.app.shared.android.storage.AndroidVodPlaybackProgressRepository
import com.melsazo.app.shared.preferences.category.CategoryPreferencesRepository
import com.melsazo.app.shared.preferences.collections.CollectionsRepository
import com.melsazo.app.shared.preferences.player.PlayerPreferencesRepository
import com.melsazo.app.shared.updates.AndroidUpdateStore

/**
 * Application-scoped TV stores shared by all activity instances.
 *
 * The instance is created once per process through [get] from the application context of the
 * first caller; later calls return the existing instance and record the reuse.
 */
class TvAppStores private constructor(context: Context) {
    /**
     * The application context lives as long as the process, so an activity passed to get is never
     * kept alive by these stores.
     */
    private val appContext = context.applicationContext

    /** Connection store; its creation is recorded in the startup diagnostics. */
    val persistence: AndroidConnectionPersistence =
        AndroidConnectionPersistence.create(appContext).also {
            AndroidStartupDiagnostics.record(AndroidStartupDiagnostics.Event.StoreConnectionsCreate)
        }

    val categoryPreferences: CategoryPreferencesRepository =
        AndroidCategoryPreferences.create(appContext)

    val playerPreferences: PlayerPreferencesRepository = AndroidPlayerPreferences.create(appContext)

    val livePreferences: AndroidLiveChannelPreferences =
        AndroidLiveChannelPreferences.create(appContext)

    /**
     * The bound reference reads persistence at this point, so this declaration must stay below
     * persistence; initializers run top to bottom.
     */
    val collections: CollectionsRepository =
        AndroidCollectionsPreferences.create(appContext, persistence::findById)

    val vodProgress: AndroidVodPlaybackProgressRepository =
        AndroidVodPlaybackProgressRepository.create(appContext)

    val updates: AndroidUpdateStore = AndroidUpdateStore.get(appContext)

    companion object {
        /** Process-lifetime instance shared by every activity instance in the process. */
        @Volatile
        private var processInstance: TvAppStores? = null

        // The fast path reads the volatile field without locking. Only when it is null does the
        // call lock the companion and check again, so two threads racing on first use still build
        // a single instance. Reuse is recorded on both reuse paths but not on the call that builds
        // the instance.
        fun get(context: Context): TvAppStores =
            processInstance?.also { recordReused() }
                ?: synchronized(this) {
                    processInstance?.also { recordReused() }
                        ?: TvAppStores(context.applicationContext).also { processInstance = it }
                }

        // Reuse is recorded for the connection, live and progress stores together. The other
        // stores on the instance have no reuse event here.
        private fun recordReused() {
            AndroidStartupDiagnostics.record(AndroidStartupDiagnostics.Event.StoreConnectionsReused)
            AndroidStartupDiagnostics.record(AndroidStartupDiagnostics.Event.StoreLiveReused)
            AndroidStartupDiagnostics.record(AndroidStartupDiagnostics.Event.StoreProgressReused)
        }
    }
}
