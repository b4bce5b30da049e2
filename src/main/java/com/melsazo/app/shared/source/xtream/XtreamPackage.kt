/*
 * An empty object that only marks the xtream source package.
 */
package com.melsazo.app.shared.source.xtream

object XtreamPackage
