/*
 * Lists the four states a guide spotlight's status field can hold.
 */
package com.melsazo.app

enum class GuideSpotlightStatus { OnAir, Upcoming, Ended, NoData }
