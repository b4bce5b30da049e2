/*
 * Lets only one session at a time keep data sources open. A session's wrapped sources hold the
 * gate from open until close. Other sessions block in acquire until the open count drops to zero.
 * retire frees a waiting or later acquire by making it throw InterruptedIOException. The owning
 * session may hold several sources at once, because acquire skips waiting when it already owns the
 * gate.
 */
package com.melsazo.app.playback

import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import java.io.InterruptedIOException

internal class PlaybackTransportGate {
    private val monitor = Object()
    private var owner: Session? = null
    private var openCount = 0

    inner class Session internal constructor() {
        private var retired = false

        fun retire() {
            synchronized(monitor) {
                retired = true
                monitor.notifyAll()
            }
        }

        // Waits until no other session holds the gate; returns the open count before this acquisition.
        fun acquire(): Int = synchronized(monitor) {
            try {
                // A retired session stops waiting at once.
                while (!retired && owner != null && owner !== this) {
                    monitor.wait()
                }
            } catch (error: InterruptedException) {
                // The interrupt flag is restored before the failure is rethrown as the IOException
                // type that open may throw.
                Thread.currentThread().interrupt()
                throw InterruptedIOException()
            }
            if (retired) throw InterruptedIOException()
            owner = this
            openCount++
        }

        fun release() {
            synchronized(monitor) {
                check(owner === this && openCount > 0)
                openCount--
                if (openCount == 0) {
                    owner = null
                    monitor.notifyAll()
                }
            }
        }

        fun wrap(
            delegate: DataSource,
            authorized: () -> Boolean,
        ): DataSource = object : DataSource by delegate {
            private var acquired = false

            override fun open(dataSpec: DataSpec): Long {
                acquire()
                // Set before the authorization check, so a close after a refused or failed open
                // still releases the hold.
                acquired = true
                if (!authorized()) throw InterruptedIOException()
                return delegate.open(dataSpec)
            }

            override fun close() {
                // Skips release for a source that never acquired, which would otherwise fail the
                // check in release.
                if (!acquired) return
                try {
                    delegate.close()
                } finally {
                    acquired = false
                    release()
                }
            }
        }
    }

    fun newSession(): Session = Session()
}
