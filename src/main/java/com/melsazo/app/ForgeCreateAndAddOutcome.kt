package com.melsazo.app

/** What creating a collection and adding to it achieved. */
sealed interface ForgeCreateAndAddOutcome {
    data class CreatedAndAdded(val collectionName: String) : ForgeCreateAndAddOutcome

    /**
     * The collection exists, but the item was not added to it.
     */
    data class CreatedOnly(val collectionName: String) : ForgeCreateAndAddOutcome

    data object Failed : ForgeCreateAndAddOutcome
}
