/*
 * Lists the reported parental states; Unavailable has no codec record form.
 */
package com.melsazo.app.shared.parental

enum class ParentalStatus { Unconfigured, Disabled, Enabled, Unavailable }
