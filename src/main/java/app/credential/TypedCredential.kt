package app.credential

import android.os.Bundle

/**
 * A credential of a custom [type] that carries its data in a bundle.
 */
open class TypedCredential : CredentialBase {
    /**
     * @param bundle The credential data.
     * @param type The credential type.
     * @throws IllegalArgumentException If [type] is empty.
     */
    constructor(bundle: Bundle, type: String) : super(
        bundle, type
    ) {
        // The superclass has already stored the type, but an empty type still makes construction
        // fail.
        require(type.length > 0) {
            "type should not be empty"
        }
    }
}
