package errors

/** A failed credential request: the platform's message and the mapped error type (none for a clear). */
class CredentialError(val errorMessage: CharSequence?, val type: String? = null)
