/*
 * Declares an empty object with no members in the shared domain package.
 */
package com.melsazo.app.shared.domain

object DomainPackage
