/*
 * Forwards the outcome of a platform credential request to one of two plugin callbacks, and the
 * constructor used decides which one through kind. For a get request, the returned credential's
 * data and type go through CredentialDataFactory and are wrapped in a CredentialResult. The
 * exception's message and type go through ErrorMapper. For a clear request, the result is passed
 * on unchanged. Each instance serves only the one request kind it was built for.
 */
package app.credential

import android.credentials.Credential
import android.credentials.GetCredentialException
import android.credentials.GetCredentialResponse
import android.os.OutcomeReceiver
import android.util.Log
import errors.CredentialError
import factory.CredentialDataFactory
import io.flutter.plugins.googlesignin.`GoogleSignInPlugin$Delegate$clearCredentialState$1`
import io.flutter.plugins.googlesignin.`GoogleSignInPlugin$Delegate$getCredential$1`
import mapping.ErrorMapper

/** Relays framework outcomes to a clear-state callback (kind 0) or a get-credential callback (kind 1). */
class CredentialCallback : OutcomeReceiver<Any?, Throwable> {
    /**
     * Holds 0 for clear-state or 1 for get-credential and is set only by the constructors.
     * onResult and onError read it to decide how to cast the result, the error and callback.
     */
    val kind: Int
    val callback: CredentialResultCallback

    constructor(callback: `GoogleSignInPlugin$Delegate$getCredential$1`, provider: FrameworkProvider) {
        kind = 1
        this.callback = callback
    }

    constructor(callback: `GoogleSignInPlugin$Delegate$clearCredentialState$1`) {
        kind = 0
        this.callback = callback
    }

    /**
     * Any kind other than 0 takes the get branch, which expects result to be a
     * GetCredentialResponse and reads its single credential.
     */
    override fun onResult(result: Any?) {
        if (kind == 0) {
            val clearResult = result as Void?
            Log.i("CredManProvService", "Clear result returned from framework: ")
            (callback as `GoogleSignInPlugin$Delegate$clearCredentialState$1`).onResult(clearResult)
        } else {
            val response = result as GetCredentialResponse
            Log.i("CredManProvService", "GetCredentialResponse returned from framework")
            val getCallback: CredentialResultCallback = callback as `GoogleSignInPlugin$Delegate$getCredential$1`
            val cr: Credential = response.credential
            getCallback.onResult(
                CredentialResult(
                    CredentialDataFactory.create(cr.data, cr.type)
                )
            )
        }
    }

    /**
     * In the clear branch the incoming Throwable is not passed on, and the callback gets a
     * CredentialError built with null. In the get branch the error must be a
     * GetCredentialException, and its message and type string are mapped into the error that is
     * handed on.
     */
    override fun onError(error: Throwable) {
        if (kind == 0) {
            Log.i("CredManProvService", "ClearCredentialStateException error returned from framework")
            (callback as `GoogleSignInPlugin$Delegate$clearCredentialState$1`).onError(
                CredentialError(
                    null
                )
            )
        } else {
            val ge = error as GetCredentialException
            Log.i("CredManProvService", "GetCredentialResponse error returned from framework")
            val getCallback: CredentialResultCallback = callback as `GoogleSignInPlugin$Delegate$getCredential$1`
            getCallback.onError(
                ErrorMapper.toGetCredentialError(
                    ge.message,
                    ge.type
                )
            )
        }
    }
}
