/*
 * Tests how the app chooses and applies its UI language. The resolver gives an explicit choice
 * priority over the system locales and falls back to US English. AppLocale reads the language from
 * an installed store, wraps a context with that locale, and resets the default locale when the
 * language goes back to System. The language-change flow only persists a target after confirm is
 * called, and a pending change is used up by one confirmation.
 */
package com.melsazo.app.i18n

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.melsazo.app.settings.ForgeLanguageChangeFlow
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class AppLocaleTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun explicitChoiceWinsAndSystemFollowsTheFirstSupportedLocale() {
        // Japanese is not supported, so resolution skips it and stops at the first supported
        // entry, pt-BR, before reaching France.
        val system = listOf(Locale.JAPANESE, Locale.forLanguageTag("pt-BR"), Locale.FRANCE)
        assertEquals(AppLanguage.PtBr, AppLanguageResolver.resolve(AppLanguage.System, system))
        assertEquals(AppLanguage.DeDe, AppLanguageResolver.resolve(AppLanguage.DeDe, system))
        // Portuguese from another region, here Angola, resolves to European Portuguese.
        assertEquals(AppLanguage.PtPt, AppLanguageResolver.resolve(AppLanguage.System, listOf(Locale.forLanguageTag("pt-AO"))))
        assertEquals(AppLanguage.EnUs, AppLanguageResolver.resolve(AppLanguage.System, listOf(Locale.JAPANESE)))
        assertEquals(AppLanguage.EnUs, AppLanguageResolver.resolve(AppLanguage.System, emptyList()))
        // Stored values are trimmed and may use an underscore in any case. An unrecognized tag
        // reads as System.
        assertEquals(AppLanguage.PtBr, AppLanguage.fromStorage(" pt_br "))
        assertEquals(AppLanguage.System, AppLanguage.fromStorage("ja-JP"))
    }

    @Test
    @Config(qualifiers = "ja")
    fun wrapAppliesTheStoredLanguageAndSystemLeavesTheContextAlone() {
        // An in-memory store keeps this test from reading or leaving saved preferences.
        AppLocale.installStore(InMemoryAppLanguageStore())
        // With System chosen, wrap returns the same context instance. The effective language is
        // still US English, because the device's Japanese is unsupported.
        assertSame(context, AppLocale.wrap(context))
        assertEquals(AppLanguage.EnUs, AppLocale.effective(context))

        AppLocale.setLanguage(context, AppLanguage.PtBr)
        val wrapped = AppLocale.wrap(context)
        assertEquals(Locale.forLanguageTag("pt-BR"), wrapped.resources.configuration.locales[0])
        assertEquals(AppLanguage.PtBr, AppLocale.effective(context))

        // Back to System, default-locale formatting follows the system language again.
        AppLocale.setLanguage(context, AppLanguage.System)
        AppLocale.wrap(context)
        // Wrapping after the switch back to System restores the default locale to the device's
        // Japanese from the test qualifier.
        assertEquals(Locale.JAPANESE, Locale.getDefault())
    }

    @Test
    fun languageIsSavedOnlyOnConfirmation() {
        val saved = SharedPrefsAppLanguageStore(context)
        // Persisting goes to shared preferences, so the second store instance below reads back
        // what confirm wrote.
        val flow = ForgeLanguageChangeFlow(persist = saved::write, onChanged = {})
        // Requesting the current language starts no change and returns false.
        assertFalse(flow.request(current = AppLanguage.System, target = AppLanguage.System))
        assertTrue(flow.request(current = AppLanguage.System, target = AppLanguage.FrFr))
        // A started request does not save anything by itself.
        assertEquals(AppLanguage.System, saved.read())
        assertEquals(AppLanguage.FrFr, flow.confirm())
        assertEquals(AppLanguage.FrFr, SharedPrefsAppLanguageStore(context).read())
        // Confirm clears the pending target, so a second call returns null.
        assertNull(flow.confirm())
    }
}
