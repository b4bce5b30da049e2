/*
 * An empty object that only marks the m3u source package.
 */
package com.melsazo.app.shared.source.m3u

object M3uPackage
