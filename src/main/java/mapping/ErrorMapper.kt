package mapping

import errors.CredentialError

/** Maps the platform's get-credential error types to a CredentialError. */
object ErrorMapper {
    @JvmStatic
    fun toGetCredentialError(message: String?, type: String): CredentialError =
        throw UnsupportedOperationException("credentials: issue 8")
}
