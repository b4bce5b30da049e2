package com.melsazo.app.shared.android.storage

import android.content.Context
import android.content.pm.ApplicationInfo
import android.util.Log
import java.util.concurrent.atomic.AtomicInteger

/**
 * A trail of startup and store events for support: each event goes to Logcat under the
 * ForgeStartup tag once [configure] has turned logging on. A failure is recorded by its
 * exception class only, never by its message, so no user data reaches the log.
 */
object AndroidStartupDiagnostics {

    enum class Event {
        ActivityCreate,
        ActivityDestroy,
        SessionCreate,
        SessionReady,
        SessionRelease,
        HomeLoading,
        HomeReady,
        HomeReadyEmpty,
        HomeReadyWarning,
        HomeNoConnection,
        HomeFailure,
        StoreConnectionsCreate,
        StoreConnectionsReused,
        StoreConnectionsReadError,
        StoreLiveCreate,
        StoreLiveReused,
        StoreLiveReadError,
        StoreProgressCreate,
        StoreProgressReused,
        StoreProgressReadError,
        StoreFavoritesReadError,
        StoreFavoritesWriteStart,
        StoreFavoritesWriteSuccess,
        StoreFavoritesWriteError,
    }

    private const val TAG = "ForgeStartup"
    private val generations = AtomicInteger()

    @Volatile
    private var logging = false

    /** Logging is on when asked for, and always in a debuggable build. */
    fun configure(context: Context, logging: Boolean) {
        this.logging = logging || (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
    }

    /** A new number for the events of one activity or session, so they can be paired. */
    fun nextGeneration(): Int = generations.incrementAndGet()

    fun failure(error: Throwable): String = error.javaClass.simpleName.ifEmpty { "Exception" }

    fun record(event: Event, generation: Int? = null, failure: String? = null) {
        if (!logging) return
        Log.d(TAG, listOfNotNull(event.name, generation?.let { "generation=$it" }, failure?.let { "failure=$it" }).joinToString(" "))
    }
}
