/*
 * Enumerates transport failure kinds, each paired with a fixed lowercase text label.
 */
package com.melsazo.app.shared.license

enum class LicensingTransportCategory(val label: String) { Dns("dns"), Connect("connect"), Tls("tls"), Timeout("timeout"), Socket("socket"), Io("io"), Serialization("serialization"), Unexpected("unexpected") }
