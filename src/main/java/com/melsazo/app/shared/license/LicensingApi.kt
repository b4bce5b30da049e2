package com.melsazo.app.shared.license

/**
 * The licensing service's calls. Every outcome other than success comes back as a Failure.
 */
interface LicensingApi {
    suspend fun register(request: RegistrationRequest): LicensingApiResult<InstallationResponse>

    suspend fun refresh(identity: InstallationIdentity): LicensingApiResult<InstallationResponse>

    suspend fun requestActivationCode(identity: InstallationIdentity): LicensingApiResult<ActivationCodeResponse>
}
