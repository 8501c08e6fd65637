/*
 * Builds a CredentialError that keeps the message as given and renames the four known
 * GetCredentialException types to short names. Kotlin's when compares strings with equals, so a
 * type matches only a constant with the same text.
 */
package mapping

import android.credentials.GetCredentialException
import errors.CredentialError

/** Maps the platform's get-credential error types to the sign-in side's error types. */
object ErrorMapper {
    @JvmStatic
    fun toGetCredentialError(message: String?, type: String): CredentialError =
        CredentialError(
            message,
            when (type) {
                GetCredentialException.TYPE_USER_CANCELED -> "canceled"
                GetCredentialException.TYPE_NO_CREDENTIAL -> "noCredential"
                GetCredentialException.TYPE_INTERRUPTED -> "interrupted"
                GetCredentialException.TYPE_UNKNOWN -> "unknown"
                // Any other type, e.g. a provider's own, is kept as it is.
                else -> type
            }
        )
}
