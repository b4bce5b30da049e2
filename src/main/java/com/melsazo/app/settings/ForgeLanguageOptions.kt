/*
 * Supplies the language picker's choices and the string resource naming each AppLanguage. The when
 * has no else branch, so a new enum entry will not compile until it gets a label here.
 */
package com.melsazo.app.settings

import androidx.annotation.StringRes
import com.melsazo.app.R
import com.melsazo.app.i18n.AppLanguage

/**
 * One-row language choices: every [AppLanguage], in declaration order.
 */
object ForgeLanguageOptions {
	/**
	 * Built once from values(), so the row follows the enum's declaration order, System included.
	 */
	val all: List<AppLanguage> = AppLanguage.values().toList()

	/** Label resource for the language's name. */
	@StringRes
	fun labelRes(language: AppLanguage): Int =
		when (language) {
			AppLanguage.System -> R.string.language_system
			AppLanguage.EnUs -> R.string.language_name_en_us
			AppLanguage.EsEs -> R.string.language_name_es_es
			AppLanguage.FrFr -> R.string.language_name_fr_fr
			AppLanguage.DeDe -> R.string.language_name_de_de
			AppLanguage.ItIt -> R.string.language_name_it_it
			AppLanguage.PtPt -> R.string.language_name_pt_pt
			AppLanguage.PtBr -> R.string.language_name_pt_br
		}
}
