/*
 * Converts diagnostic events into single log strings and reduces failures to coarse categories.
 * safeLogLine gives each event kind an area prefix and then appends a label, a status code or a
 * snake-cased enum name. classifyLicensingTransport walks a throwable's cause chain by simple
 * class name. diagnosticCategory flattens repository and HTTP errors into register-error
 * categories.
 */
@file:JvmName("LicensingDiagnosticsKt")

package com.melsazo.app.shared.license

/**
 * Only labels, the status code and enum names are emitted, so what appears in the output is
 * limited to the category labels.
 */
fun LicensingDiagnosticEvent.safeLogLine(): String {
    return when (this) {
        is LicensingDiagnosticEvent.Stage -> value.label
        is LicensingDiagnosticEvent.HttpResponse -> "http:response:$statusCode"
        is LicensingDiagnosticEvent.HttpTransport -> "http:transport:${category.label}"
        is LicensingDiagnosticEvent.RegisterError -> "register:error:${category.label}"
        is LicensingDiagnosticEvent.EntitlementVerifyFailure -> "entitlement:verify_failure:${category.name.toDiagnosticSnakeCase()}"
        is LicensingDiagnosticEvent.TrustedTimeError -> "trusted_time:error:${category.label}"
        is LicensingDiagnosticEvent.RecoveryFailure -> "recovery:repair_failed:${category.label}"
    }
}

/**
 * Puts an underscore before each uppercase letter after the first and lowercases every character.
 * "NetworkUnavailable" becomes "network_unavailable", but consecutive capitals split apart, so
 * "TLSError" becomes "t_l_s_error".
 */
private fun String.toDiagnosticSnakeCase(): String {
    return buildString {
        this@toDiagnosticSnakeCase.forEachIndexed { index, char ->
            if (index > 0 && char.isUpperCase()) {
                append('_')
            }
            append(char.lowercaseChar())
        }
    }
}

/**
 * Compares exact simple class names, so a subclass with a different name does not match its
 * parent's entry. The first specific match wins. IOException only sets the fallback, so an
 * IOException wrapping UnknownHostException gives Dns. A lone IOException gives Io, and a chain
 * with no known names gives Unexpected.
 */
fun classifyLicensingTransport(error: Throwable): LicensingTransportCategory {
    var current: Throwable? = error
    var fallback = LicensingTransportCategory.Unexpected
    // Checks at most 8 throwables. Once the chain ends, the remaining iterations do nothing.
    repeat(8) {
        val throwable = current ?: return@repeat
        when (throwable::class.simpleName) {
            "UnknownHostException" -> return LicensingTransportCategory.Dns
            "SocketTimeoutException" -> return LicensingTransportCategory.Timeout
            "HttpRequestTimeoutException" -> return LicensingTransportCategory.Timeout
            "ConnectTimeoutException" -> return LicensingTransportCategory.Timeout
            "ConnectException" -> return LicensingTransportCategory.Connect
            "NoRouteToHostException" -> return LicensingTransportCategory.Connect
            "SSLException" -> return LicensingTransportCategory.Tls
            "SSLPeerUnverifiedException" -> return LicensingTransportCategory.Tls
            "SSLHandshakeException" -> return LicensingTransportCategory.Tls
            "SocketException" -> return LicensingTransportCategory.Socket
            "SerializationException" -> return LicensingTransportCategory.Serialization
            "JsonDecodingException" -> return LicensingTransportCategory.Serialization
            "IOException" -> fallback = LicensingTransportCategory.Io
        }
        // Stops a throwable that is its own cause. Longer cycles are bounded by the 8-step cap.
        current = throwable.cause?.takeIf { it !== throwable }
    }
    return fallback
}

/**
 * This when has no else branch, so every new error or HTTP reason case must be mapped here before
 * the code compiles.
 */
fun LicensingRepositoryError.diagnosticCategory(): LicensingRegisterErrorCategory {
    return when (this) {
        LicensingRepositoryError.IdentityStorageUnavailable -> LicensingRegisterErrorCategory.IdentityStorage
        LicensingRepositoryError.EntitlementStorageUnavailable -> LicensingRegisterErrorCategory.EntitlementStorage
        is LicensingRepositoryError.InvalidEntitlement -> LicensingRegisterErrorCategory.InvalidEntitlement
        is LicensingRepositoryError.Http -> when (reason) {
            LicensingHttpError.UnauthorizedInstallation -> LicensingRegisterErrorCategory.Unauthorized
            is LicensingHttpError.ValidationFailed -> LicensingRegisterErrorCategory.Validation
            is LicensingHttpError.RateLimited -> LicensingRegisterErrorCategory.RateLimited
            LicensingHttpError.ServerError -> LicensingRegisterErrorCategory.Server
            LicensingHttpError.TransportError -> LicensingRegisterErrorCategory.Transport
            LicensingHttpError.MalformedResponse -> LicensingRegisterErrorCategory.MalformedResponse
            is LicensingHttpError.UnexpectedStatus -> LicensingRegisterErrorCategory.UnexpectedStatus
        }
    }
}
