// Stand-in for the Literator SDK, which is not served anywhere: it keeps the session and recording
// state and shows the screen-capture consent window, but records and uploads nothing.
package ai.literal.core.client

import ai.literal.core.client.base.LiteratorRecordingListener
import ai.literal.core.client.base.LiteratorSessionListener
import android.content.Context
import android.graphics.PixelFormat
import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import java.net.URI
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

object Literator {
    /** The SDK's own thread: every state change and callback runs on it. */
    private val worker = Executors.newSingleThreadExecutor { Thread(it, "Literator").apply { isDaemon = true } }
    private val sessionListeners = CopyOnWriteArrayList<LiteratorSessionListener>()
    private val recordingListeners = CopyOnWriteArrayList<LiteratorRecordingListener>()
    private var recording = false

    @Volatile private var context: Context? = null
    @Volatile private var sessionUrl: String? = null
    @Volatile private var sessionFailure: String? = null
    @Volatile private var permissionGranted = false

    /** Called by the app at its start; the first call starts the session. */
    fun init(context: Context, serverUrl: String) {
        val first = this.context == null
        this.context = context.applicationContext
        if (first) worker.execute {
            val uri = runCatching { URI(serverUrl) }.getOrNull()
            if (uri?.scheme in listOf("http", "https") && !uri?.host.isNullOrEmpty()) {
                sessionUrl = "${serverUrl.trimEnd('/')}/sessions/${System.currentTimeMillis()}"
            } else {
                sessionFailure = "'$serverUrl' is not an http or https URL with a host."
            }
            sessionListeners.forEach(::tell)
            sessionListeners.clear()
        }
    }

    fun isInitialized() = context != null

    fun isSessionReady() = sessionUrl != null

    fun isSessionInvalid() = sessionFailure != null

    fun isRecordingPermissionGranted() = permissionGranted

    fun addListener(listener: LiteratorSessionListener) = worker.execute {
        if (isSessionReady() || isSessionInvalid()) tell(listener) else sessionListeners += listener
    }

    fun removeListener(listener: LiteratorSessionListener) {
        sessionListeners -= listener
    }

    /** Told only of the recording events that come after it. */
    fun addListener(listener: LiteratorRecordingListener) = worker.execute { recordingListeners += listener }

    fun removeListener(listener: LiteratorRecordingListener) {
        recordingListeners -= listener
    }

    /** Starts recording at once when permitted before, else asks with the consent window. */
    fun startRecordingRequest() {
        if (permissionGranted) return startRecording()
        Handler(Looper.getMainLooper()).post {
            val context = context!!
            runCatching {
                val windowManager = context.getSystemService(WindowManager::class.java)!!
                val window = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
                window.addView(TextView(context).apply { text = "Literator wants to record your screen." })
                window.addView(Button(context).apply {
                    text = "Start now"
                    isAllCaps = false
                    setOnClickListener {
                        windowManager.removeView(window)
                        permissionGranted = true
                        startRecording()
                    }
                })
                val type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                windowManager.addView(window, WindowManager.LayoutParams(type, 0, PixelFormat.OPAQUE))
            }.onFailure { error -> worker.execute { report { it.onRecordingFailed("${error.message}") } } }
        }
    }

    /** Ends the recording; its upload succeeds only when one was running. */
    fun stopRecording() = worker.execute {
        val uploaded = recording
        recording = false
        report { it.onRecordingUploaded(uploaded) }
    }

    private fun startRecording() = worker.execute {
        recording = true
        report { it.onRecordingStarted() }
    }

    private fun tell(listener: LiteratorSessionListener) =
        sessionUrl?.let(listener::onSessionStarted) ?: listener.onSessionFailed(sessionFailure!!)

    private fun report(event: (LiteratorRecordingListener) -> Unit) = recordingListeners.forEach(event)
}
