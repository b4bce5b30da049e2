/*
 * Declares reading of a stored and an effective app language, plus setting one.
 */
package com.melsazo.app

import com.melsazo.app.i18n.AppLanguage

interface ForgeLanguageGateway {
    fun preference(): AppLanguage
    fun effective(): AppLanguage
    fun set(language: AppLanguage)
}
