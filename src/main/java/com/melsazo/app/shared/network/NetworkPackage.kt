/*
 * Declares an empty singleton object in the network package, with no members.
 */
package com.melsazo.app.shared.network

object NetworkPackage
