package com.melsazo.app.settings

data class ForgeAboutInfo(
    val appName: String,
    val versionName: String,
    val platform: String,
) {
    /**
     * A null release gives "Android (API 34)", with the double space collapsed. A blank model is
     * dropped along with its separator.
     */
    companion object {
        /** Android release and API level, followed by the device model when one is known. */
        fun platformString(release: String?, sdkInt: Int, model: String?): String =
            listOf("Android ${release.orEmpty()} (API $sdkInt)".replace("  ", " "), model)
                .filter { !it.isNullOrBlank() }
                .joinToString(" · ")
    }
}
