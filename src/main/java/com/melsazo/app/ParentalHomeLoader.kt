/*
 * Delegates to the parental home extension, passing the HomeState given at construction and
 * returning the resulting HomeState.
 */
package com.melsazo.app

import com.melsazo.app.shared.parental.ParentalCatalogAccess
import com.melsazo.app.shared.parental.home
import com.melsazo.app.shared.presentation.home.HomeState

internal class ParentalHomeLoader(
  private val parental: ParentalCatalogAccess,
  private val history: HomeState,
) {
  suspend operator fun invoke(): HomeState = parental.home(history)
}
