/*
 * Fixed list of licensing milestones that can be logged, each carrying a stable text label in
 * "area:step" form. The label, not the enum name, is what safeLogLine writes for a Stage event, so
 * log output stays the same if a constant is renamed. Areas cover startup, registration, HTTP
 * exchange, entitlement, trusted time, activation polling and recovery.
 */
package com.melsazo.app.shared.license

/**
 * Changing a label changes the text of existing log lines. Two constants sharing a label would be
 * impossible to tell apart in the logs.
 */
enum class LicensingDiagnosticStage(val label: String) {
    StartupBegin("startup:begin"),
    StartupIdentityReady("startup:identity_ready"),
    StartupNoCachedEntitlement("startup:no_cached_entitlement"),
    StartupRegisterRequired("startup:register_required"),
    RetryRequested("retry:requested"),
    RegisterStart("register:start"),
    RegisterWithDeviceSignal("register:with_device_signal"),
    RegisterWithoutDeviceSignal("register:without_device_signal"),
    RegisterRequestReady("register:request_ready"),
    RegisterSuccess("register:success"),
    /**
     * The HTTP stages trace a single request in order: prepare, send, body read, then decode or
     * parse failure, or cancellation.
     */
    HttpPrepare("http:prepare"),
    HttpSend("http:send"),
    HttpBodyRead("http:body_read"),
    HttpDecodeSuccess("http:decode_success"),
    HttpDecodeFailure("http:decode_failure"),
    HttpParseFailure("http:parse_failure"),
    HttpCancelled("http:cancelled"),
    EntitlementPresent("entitlement:present"),
    EntitlementAbsent("entitlement:absent"),
    EntitlementVerifySuccess("entitlement:verify_success"),
    EntitlementStored("entitlement:stored"),
    TrustedTimeServerTimeAccepted("trusted_time:server_time_accepted"),
    ActivationCodeRequest("activation:code_request"),
    ActivationCodeReady("activation:code_ready"),
    ActivationCodeExpired("activation:code_expired"),
    ActivationRetryRequested("activation:retry_requested"),
    ActivationPollStarted("activation:poll_started"),
    ActivationPollNoEntitlement("activation:poll_no_entitlement"),
    ActivationPollEntitlement("activation:poll_entitlement"),
    ActivationPollStopped("activation:poll_stopped"),
    ActivationLifetimeGranted("activation:lifetime_granted"),
    RecoveryCheckAgain("recovery:check_again"),
    RecoveryRepairStart("recovery:repair_start"),
    RecoveryRepairSuccess("recovery:repair_success"),
    RecoveryResetConfirmation("recovery:reset_confirmation"),
    RecoveryResetStarted("recovery:reset_started"),
    RecoveryResetCompleted("recovery:reset_completed"),
    RecoveryPendingResetResumed("recovery:pending_reset_resumed"),
}
