/*
 * An empty object that only marks the storage package.
 */
package com.melsazo.app.shared.storage

object StoragePackage
