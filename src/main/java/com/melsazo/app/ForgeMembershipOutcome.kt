/*
 * Sealed result of a membership change: Added and Removed name a collection, while Failed names
 * none.
 */
package com.melsazo.app

sealed interface ForgeMembershipOutcome {
    data class Added(val collectionName: String) : ForgeMembershipOutcome
    data class Removed(val collectionName: String) : ForgeMembershipOutcome
    data object Failed : ForgeMembershipOutcome
}
