package errors

/** A failed credential request: the platform's message and error type. */
class CredentialError(val errorMessage: CharSequence?, val type: String? = null)
