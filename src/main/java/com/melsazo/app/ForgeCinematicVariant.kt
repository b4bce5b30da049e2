/*
 * Names four variants as an enum, declared Primary, Secondary, Chip, Card.
 */
package com.melsazo.app

enum class ForgeCinematicVariant { Primary, Secondary, Chip, Card }
