/*
 * Tests FrameworkProvider, which passes Android credential requests on and reports outcomes to the
 * sign-in plug-in's callbacks. getCredential and clearCredentialState each return a
 * CredentialCallback receiver. Each test feeds that receiver a response or an exception by hand,
 * then reads the result and error fields the callback stub kept. Get errors arrive with their type
 * mapped to a short name and their message intact, while clear errors arrive empty.
 */
package app.credential;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.credentials.ClearCredentialStateException;
import android.credentials.ClearCredentialStateRequest;
import android.credentials.Credential;
import android.credentials.CredentialOption;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.Bundle;

import factory.CredentialDataFactory;

import io.flutter.plugins.googlesignin.GoogleSignInPlugin$Delegate$clearCredentialState$1;
import io.flutter.plugins.googlesignin.GoogleSignInPlugin$Delegate$getCredential$1;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FrameworkProviderTest {
    /**
     * JUnit builds a new test instance for every method, so each test gets its own provider.
     */
    private final FrameworkProvider provider = new FrameworkProvider(RuntimeEnvironment.getApplication());

    // The platform never answers under Robolectric: the test plays its part on the receiver.
    private CredentialCallback get(GoogleSignInPlugin$Delegate$getCredential$1 callback) {
        // GetCredentialRequest refuses an empty option list, so the request carries one option of
        // type "t" with empty bundles.
        GetCredentialRequest request = new GetCredentialRequest.Builder(new Bundle())
                .addCredentialOption(new CredentialOption.Builder("t", new Bundle(), new Bundle()).build())
                .build();
        return provider.getCredential(request, callback);
    }

    @Test
    public void getResponseReachesTheCallbackAsATypedCredential() {
        GoogleSignInPlugin$Delegate$getCredential$1 callback = new GoogleSignInPlugin$Delegate$getCredential$1();
        Bundle data = new Bundle();
        data.putString("id", "token");
        get(callback).onResult(new GetCredentialResponse(new Credential("t", data)));

        // The response's Credential arrives wrapped: a CredentialResult holding a TypedCredential
        // with the same type and bundle contents.
        TypedCredential credential = ((CredentialResult) callback.result).getCredential();
        assertEquals("t", credential.getType());
        assertEquals("token", credential.getData().getString("id"));
        assertNull(callback.error);
    }

    @Test
    public void getErrorsReachTheCallbackMappedWithTheirMessage() {
        // Pairs of platform error type and the name the callback must get. The last type is not
        // one the platform defines, and it passes through unchanged.
        String[][] types = {
                {GetCredentialException.TYPE_USER_CANCELED, "canceled"},
                {GetCredentialException.TYPE_NO_CREDENTIAL, "noCredential"},
                {GetCredentialException.TYPE_INTERRUPTED, "interrupted"},
                {GetCredentialException.TYPE_UNKNOWN, "unknown"},
                {"com.example.OWN", "com.example.OWN"}};
        for (String[] type : types) {
            GoogleSignInPlugin$Delegate$getCredential$1 callback = new GoogleSignInPlugin$Delegate$getCredential$1();
            get(callback).onError(new GetCredentialException(type[0], "why"));
            assertEquals(type[1], callback.error.getType());
            assertEquals("why", callback.error.getErrorMessage());
            assertNull(callback.result);
        }
    }

    @Test
    public void clearOutcomesReachTheClearCallback() {
        GoogleSignInPlugin$Delegate$clearCredentialState$1 callback =
                new GoogleSignInPlugin$Delegate$clearCredentialState$1();
        CredentialCallback receiver =
                provider.clearCredentialState(new ClearCredentialStateRequest(new Bundle()), callback);
        // Seeded with a non-null value, so the null check below proves onResult ran and passed its
        // null along.
        callback.result = "none yet";
        receiver.onResult(null);
        assertNull(callback.result);

        // Unlike get errors, a clear error reaches the callback with neither a type nor a message.
        receiver.onError(new ClearCredentialStateException(ClearCredentialStateException.TYPE_UNKNOWN, "why"));
        assertNull(callback.error.getErrorMessage());
        assertNull(callback.error.getType());
    }

    // The platform's Credential already refuses "", so the relay's factory is called as the relay calls it.
    @Test(expected = IllegalArgumentException.class)
    public void emptyCredentialTypeIsRefused() {
        CredentialDataFactory.create(new Bundle(), "");
    }
}
