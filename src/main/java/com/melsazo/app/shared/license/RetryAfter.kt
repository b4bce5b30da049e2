/*
 * Retry hint given either as a delay in seconds or as an absolute time in epoch millis.
 */
package com.melsazo.app.shared.license

sealed interface RetryAfter { data class DelaySeconds(val seconds: Long): RetryAfter; data class HttpDate(val epochMillis: Long): RetryAfter }
