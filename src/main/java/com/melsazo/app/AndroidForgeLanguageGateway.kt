/*
 * Implements ForgeLanguageGateway by forwarding each call to AppLocale with the application
 * context.
 */
package com.melsazo.app

import android.content.Context
import com.melsazo.app.i18n.AppLanguage
import com.melsazo.app.i18n.AppLocale

class AndroidForgeLanguageGateway(context: Context) : ForgeLanguageGateway {
    /**
     * Keeps the application context rather than the passed one, so the caller's context itself is
     * not retained.
     */
    private val app = context.applicationContext

    override fun preference() = AppLocale.preference(app)
    override fun effective() = AppLocale.effective(app)
    override fun set(language: AppLanguage) = AppLocale.setLanguage(app, language)
}
