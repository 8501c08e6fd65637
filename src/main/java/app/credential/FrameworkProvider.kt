package app.credential

/** Hands credential requests to the platform's Credential Manager. */
class FrameworkProvider
