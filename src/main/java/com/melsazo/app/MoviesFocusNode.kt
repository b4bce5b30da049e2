/*
 * Seven enum values, from Back and Sort through Categories and Grid.
 */
package com.melsazo.app

enum class MoviesFocusNode { Back, Sort, Refresh, MovieSearch, CategorySearch, Categories, Grid }
