// Stand-in for the sign-in plug-in's getCredential callback: it keeps what it is given, where the
// real one answers Dart.
package io.flutter.plugins.googlesignin;

import app.credential.CredentialResultCallback;

import errors.CredentialError;

public final class GoogleSignInPlugin$Delegate$getCredential$1 implements CredentialResultCallback {
    public Object result;
    public CredentialError error;

    @Override
    public void onResult(Object result) {
        this.result = result;
    }

    @Override
    public void onError(CredentialError error) {
        this.error = error;
    }
}
