package app.credential

/** The outcome of a successful get-credential request. */
class CredentialResult(val credential: TypedCredential)
