package com.melsazo.app

import com.melsazo.app.shared.parental.ParentalControl
import com.melsazo.app.shared.presentation.home.HomeState

// Pairs the ready Home state with the parental session for the combined flow.
private class ReadySessionPair {
    /**
     * A null ready still pairs with the session, so session changes reach the resolver.
     */
    operator fun invoke(
        ready: HomeState.Ready?,
        session: ParentalControl.Session,
    ): Pair<HomeState.Ready?, ParentalControl.Session> = ready to session
}
