/*
 * Declares an empty singleton object with no members.
 */
package com.melsazo.app.shared.model

object ModelPackage
