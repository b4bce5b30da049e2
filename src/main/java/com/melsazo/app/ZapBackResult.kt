/*
 * Results of pressing back while zapping between channels.
 */
package com.melsazo.app

enum class ZapBackResult {
    ClosePicker,
    CancelNumber,
    Close,
}
