/*
 * Enumerates six connection form fields, visible only inside this module because the enum is
 * internal.
 */
package com.melsazo.app

internal enum class ConnectionFormFieldTarget {
    DisplayName,
    ServerUrl,
    Username,
    Password,
    PlaylistUrl,
    EpgUrl,
}
