// Stand-in for the Literator SDK's session listener; the SDK is not served anywhere.
package ai.literal.core.client.base

interface LiteratorSessionListener {
    fun onSessionStarted(literatorUrl: String) {}
    fun onSessionFailed(message: String) {}
}
