/*
 * Empty singleton object with no members, state or behaviour of its own.
 */
package com.melsazo.app.shared.epg

object EpgPackage
