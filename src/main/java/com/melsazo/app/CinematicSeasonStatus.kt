/*
 * Season states; isCompleted in CinematicSeasonProgress checks only for Completed.
 */
package com.melsazo.app

internal enum class CinematicSeasonStatus { Empty, NotStarted, InProgress, Completed }
