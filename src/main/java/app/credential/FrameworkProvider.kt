/*
 * Bridges the sign-in delegate's two requests, fetching a credential and clearing stored
 * credential state, to the platform Credential Manager. Both requests pass a null cancellation
 * signal, so neither can be cancelled through this class, and both report on the context's main
 * executor.
 */
package app.credential

import android.content.Context
import android.credentials.ClearCredentialStateException
import android.credentials.ClearCredentialStateRequest
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.OutcomeReceiver
import io.flutter.plugins.googlesignin.`GoogleSignInPlugin$Delegate$clearCredentialState$1`
import io.flutter.plugins.googlesignin.`GoogleSignInPlugin$Delegate$getCredential$1`

/**
 * Hands credential requests to the platform's Credential Manager; each method returns the receiver it
 * handed on, which relays the outcome to the callback on the main thread.
 */
class FrameworkProvider(val context: Context) {
    /**
     * Fetched once, at construction; a null service fails the non-null cast, so the platform must
     * provide the credential service.
     */
    val manager = context.getSystemService(Context.CREDENTIAL_SERVICE) as CredentialManager

    fun getCredential(
        request: GetCredentialRequest,
        callback: `GoogleSignInPlugin$Delegate$getCredential$1`
    ): CredentialCallback {
        // Only the get path also hands this provider to the receiver.
        val receiver = CredentialCallback(callback, this)
        // Generics are erased, so at run time this cast checks only that the receiver is an
        // OutcomeReceiver.
        @Suppress("UNCHECKED_CAST")
        manager.getCredential(context, request, null, context.mainExecutor,
            receiver as OutcomeReceiver<GetCredentialResponse, GetCredentialException>)
        return receiver
    }

    fun clearCredentialState(
        request: ClearCredentialStateRequest,
        callback: `GoogleSignInPlugin$Delegate$clearCredentialState$1`
    ): CredentialCallback {
        val receiver = CredentialCallback(callback)
        @Suppress("UNCHECKED_CAST")
        manager.clearCredentialState(request, null, context.mainExecutor,
            receiver as OutcomeReceiver<Void, ClearCredentialStateException>)
        return receiver
    }
}
