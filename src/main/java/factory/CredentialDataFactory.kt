/*
 * Wraps a Bundle and its type string in a TypedCredential; @JvmStatic lets Java call create
 * without the object instance.
 */
package factory

import android.os.Bundle
import app.credential.TypedCredential

/** Builds a credential from the platform's data and type. */
object CredentialDataFactory {
    @JvmStatic
    fun create(data: Bundle, type: String): TypedCredential = TypedCredential(data, type)
}
