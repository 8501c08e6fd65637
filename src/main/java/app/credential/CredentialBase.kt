package app.credential

import android.os.Bundle

/** Base of a credential: its [type] and its data bundle [data]. */
abstract class CredentialBase(data: Bundle, type: String) {
    /**
     * Type and data are set once at construction.
     */
    val type: String

    /** The credential data. */
    val data: Bundle

    init {
        this.type = type
        this.data = data
    }
}
