/*
 * Builds ParentalControl sessions that share one lazily created ParentalStore, backed by a
 * DataStore file in the no-backup directory, with JCA crypto, wall-clock time and the Default
 * dispatcher.
 */
package com.melsazo.app.shared.android.storage

import android.content.Context

import androidx.datastore.core.DataStoreFactory

import com.melsazo.app.shared.parental.JcaParentalCrypto
import com.melsazo.app.shared.parental.ParentalControl
import com.melsazo.app.shared.parental.ParentalStore

import java.io.File

import kotlinx.coroutines.Dispatchers

object AndroidParentalControl {
    private var store: ParentalStore? = null
    private val lock = Any()

    fun newSession(context: Context): ParentalControl {
        val appContext = context.applicationContext
        val storage = synchronized(lock) {
            // The lock ensures only one DataStore is created for this file, since DataStore allows
            // a single active instance per file.
            store ?: AndroidParentalStore(DataStoreFactory.create(ParentalRecordsSerializer) { File(appContext.noBackupFilesDir, "melsazo_parental") }).also { store = it }
        }
        return ParentalControl(
            storage,
            JcaParentalCrypto,
            { System.currentTimeMillis() },
            Dispatchers.Default,
        )
    }
}
