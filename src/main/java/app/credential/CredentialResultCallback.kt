/*
 * Outcome sink for a request: either a success value, untyped and nullable, or a CredentialError.
 */
package app.credential

import errors.CredentialError

/** Receives the outcome of a credential request. */
interface CredentialResultCallback {
    fun onResult(result: Any?)

    fun onError(error: CredentialError)
}
