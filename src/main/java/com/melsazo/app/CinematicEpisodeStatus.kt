/*
 * Gives each episode one of three states: New, InProgress or Completed.
 */
package com.melsazo.app

enum class CinematicEpisodeStatus { New, InProgress, Completed }
