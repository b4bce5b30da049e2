/*
 * Gives callers the app's version name as a string.
 */
package com.melsazo.app.shared.license

public interface AppVersionProvider {
    public fun versionName(): String
}
