// Stand-in for the Literator SDK's recording listener; the SDK is not served anywhere.
package ai.literal.core.client.base

interface LiteratorRecordingListener {
    fun onRecordingStarted() {}
    fun onRecordingFailed(message: String) {}
    fun onRecordingUploaded(successful: Boolean) {}
}
