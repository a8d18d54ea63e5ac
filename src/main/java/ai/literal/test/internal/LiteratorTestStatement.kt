/*
 * Wraps one JUnit test so that, when Literator is initialized and a session is available, screen
 * recording is requested and confirmed, the test runs, and the recording is stopped and its upload
 * awaited. Each Literator listener callback is turned into a CompletableDeferred or a
 * suspendCoroutine continuation, and the waiting happens in runBlocking blocks that share one
 * single-thread dispatcher owned by the statement. A failure of the test body is stored in a
 * StepOutcome instead of propagating, so the stop and upload steps still run. The stored error is
 * then rethrown at the end of evaluate. Without initialization or an available session, the test
 * runs unrecorded.
 */
package ai.literal.test.internal

import ai.literal.core.client.Literator
import ai.literal.core.client.base.LiteratorRecordingListener
import ai.literal.core.client.base.LiteratorSessionListener
import ai.literal.test.internal.models.StepOutcome
import ai.literal.test.internal.models.TestInfo
import android.util.Log
import androidx.test.uiautomator.By
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.newSingleThreadContext
import kotlinx.coroutines.runBlocking
import org.junit.runner.Description
import org.junit.runners.model.Statement
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * The test body in baseStatement is run only through runTest, so its exception is held until
 * evaluate has finished the recording steps.
 */
internal class LiteratorTestStatement(private val baseStatement: Statement, private val description: Description) : Statement() {

    private val deviceHolder = DeviceHolder()
    /**
     * Every runBlocking block in evaluate runs on this one thread; it is closed in evaluate's
     * finally.
     */
    private val dispatcher: ExecutorCoroutineDispatcher = newSingleThreadContext("test thread")

    override fun evaluate() {

        // This snapshot only decides whether step 1 waits; the waiting block reads the session
        // state again itself.
        val sessionReady = Literator.isSessionReady()
        // Each of the three paths (not initialized, session unavailable, recorded run) yields a
        // StepOutcome, so the rethrow and logging below happen the same way for all of them.
        val outcome = try { if (!Literator.isInitialized()) {
            "Step 4: Run test (All other steps skipped since Literator is not initialized)".let {
                // Every step message is logged only when BuildConfig.BUILD_TYPE is "debug",
                // prefixed with the test method name.
                if (BuildConfig.BUILD_TYPE == "debug") Log.d("Literator-Test", "${description.methodName} => $it")
            }
            runTest()
        } else {

            // The result is true if the session is already ready, false if it is invalid, and
            // otherwise whichever of onSessionStarted or onSessionFailed fires first.
            val isAvailable = if (!sessionReady) {
                "Step 1: Ensure session is available".let {
                    if (BuildConfig.BUILD_TYPE == "debug") Log.d("Literator-Test", "${description.methodName} => $it")
                }
                runBlocking(dispatcher) {

                    // Ensure Literator session is running
                    "ensureSession()".let {
                        if (BuildConfig.BUILD_TYPE == "debug") Log.d("Literator-Test", "${description.methodName} => $it")
                    }
                    if (Literator.isSessionReady()) return@runBlocking true
                    if (Literator.isSessionInvalid()) return@runBlocking false

                    // Add a listener if session is not running
                    CompletableDeferred<Boolean>().also { session ->
                        Literator.addListener(object : LiteratorSessionListener {
                            override fun onSessionStarted(literatorUrl: String) {
                                "Session started. Results will be uploaded to ($literatorUrl)".let {
                                    if (BuildConfig.BUILD_TYPE == "debug") Log.d("Literator-Test", "${description.methodName} => $it")
                                }
                                session.complete(true)
                                Literator.removeListener(this)
                            }

                            override fun onSessionFailed(message: String) {
                                "Session failed to start. $message".let {
                                    if (BuildConfig.BUILD_TYPE == "debug") Log.d("Literator-Test", "${description.methodName} => $it")
                                }
                                session.complete(false)
                                Literator.removeListener(this)
                            }
                        })
                        // Checked again, as the session may have settled before the listener was added.
                        if (Literator.isSessionReady()) session.complete(true)
                        if (Literator.isSessionInvalid()) session.complete(false)
                    }.await()
                }
            } else {
                "Step 1: Ensure session is available (already created, no need to wait)".let {
                    if (BuildConfig.BUILD_TYPE == "debug") Log.d("Literator-Test", "${description.methodName} => $it")
                }
                true
            }

            if (isAvailable) {
                // Added before the request, as recording starts at once when permission was
                // granted before.
                val recordingStarted = CompletableDeferred<Boolean>().also { recording ->
                    "Adding recording started listener".let {
                        if (BuildConfig.BUILD_TYPE == "debug") Log.d("Literator-Test", "${description.methodName} => $it")
                    }
                    Literator.addListener(object : LiteratorRecordingListener {
                        override fun onRecordingStarted() {
                            "onRecordingStarted()".let {
                                if (BuildConfig.BUILD_TYPE == "debug") Log.d("Literator-Test", "${description.methodName} => $it")
                            }
                            recording.complete(true)
                            Literator.removeListener(this)
                        }

                        override fun onRecordingFailed(message: String) {
                            "onRecordingFailed()".let {
                                if (BuildConfig.BUILD_TYPE == "debug") Log.d("Literator-Test", "${description.methodName} => $it")
                            }
                            recording.complete(false)
                            Literator.removeListener(this)
                        }
                    })
                }
                "startRecordingRequest()".let {
                    if (BuildConfig.BUILD_TYPE == "debug") Log.d("Literator-Test", "${description.methodName} => $it")
                }
                Literator.startRecordingRequest()

                // Step 2: Wait and tap "Start now" on the permission dialog
                if (!Literator.isRecordingPermissionGranted()) {
                    "Step 2: Accept permission dialog".let {
                        if (BuildConfig.BUILD_TYPE == "debug") Log.d("Literator-Test", "${description.methodName} => $it")
                    }

                    // The lookup and click are handed to retry, because findObject returns null
                    // while the dialog is not yet on screen.
                    retry(25, 200) {
                        deviceHolder.device.findObject(By.textStartsWith("Start now")).click()
                    }
                } else {
                    "Step 2: Accept permission dialog (skipped)".let {
                        if (BuildConfig.BUILD_TYPE == "debug") Log.d("Literator-Test", "${description.methodName} => $it")
                    }
                }

                "Step 3: Ensure recording has started".let {
                    if (BuildConfig.BUILD_TYPE == "debug") Log.d("Literator-Test", "${description.methodName} => $it")
                }
                // This blocks until one of the recording callbacks above completes the deferred.
                val started = runBlocking(dispatcher) {
                    // Ensure Literator video recording is running (when user taps "Start now")
                    "ensureVideoRecordingStarted()".let {
                        if (BuildConfig.BUILD_TYPE == "debug") Log.d("Literator-Test", "${description.methodName} => $it")
                    }

                    recordingStarted.await()
                }

                "Step 4: Run the test".let {
                    if (BuildConfig.BUILD_TYPE == "debug") Log.d("Literator-Test", "${description.methodName} => $it")
                }

                // The test's exception, if any, is kept in result and not thrown here, so the
                // upload below still runs after a failing test.
                val result = runTest()

                // When recording never started, there is nothing to stop or upload, so false is
                // returned and captured is left untouched.
                runBlocking(dispatcher) {
                    if (!started) {
                        "Step 5: Stop recording and upload (skipped)".let {
                            if (BuildConfig.BUILD_TYPE == "debug") Log.d("Literator-Test", "${description.methodName} => $it")
                        }
                        return@runBlocking false
                    }
                    "Step 5: Stop recording and upload".let {
                        if (BuildConfig.BUILD_TYPE == "debug") Log.d("Literator-Test", "${description.methodName} => $it")
                    }
                    uploadRecording()
                }.let {
                    // Captured records only that the recording was uploaded; whether the test itself
                    // succeeded is kept separately in succeeded.
                    if (it) result.captured = true
                }

                result
            } else {
                // The test still runs on this path; only the recording is skipped.
                Log.e("Literator", "Literator session could not be started. Test will not be recorded.")
                "Step 4: Run test (Literator session could not be started)".let {
                    if (BuildConfig.BUILD_TYPE == "debug") Log.d("Literator-Test", "${description.methodName} => $it")
                }
                runTest()
            }
        // Closed here so the thread is released also when a step throws.
        } } finally { dispatcher.close() }
        // The label reflects the test body's own result, not whether the recording was captured.
        val outcomeLabel = if (outcome.succeeded) "passed" else "failed"
        Log.d("Literator", "Test '${outcome.details.methodName}' $outcomeLabel. Literal captured test: ${outcome.captured}")
        // The original test failure is rethrown only after logging and uploading, so JUnit reports
        // the test's real error.
        outcome.error?.let { throw it }
    }

    /**
     * This suspends until onRecordingUploaded reports; it is called only from a runBlocking block
     * on the statement's dispatcher. The two opening messages are only logged.
     */
    suspend fun uploadRecording(): Boolean {
        // Ensure Literator session is finished/stopped
        "ensureLiteratorSessionComplete()".let {
            if (BuildConfig.BUILD_TYPE == "debug") Log.d("Literator-Test", "${description.methodName} => $it")
        }

        // Stop video recording (when the test is done)
        "stopRecording()".let {
            if (BuildConfig.BUILD_TYPE == "debug") Log.d("Literator-Test", "${description.methodName} => $it")
        }

        // The continuation is resumed once, by the listener, and the listener then removes itself.
        val uploadSuccessful = suspendCoroutine<Boolean> {
            Literator.addListener(object : LiteratorRecordingListener {
                override fun onRecordingUploaded(successful: Boolean) {
                    "onRecordingUploaded($successful)".let {
                        if (BuildConfig.BUILD_TYPE == "debug") Log.d("Literator-Test", "${description.methodName} => $it")
                    }
                    it.resume(successful)
                    Literator.removeListener(this)
                }
            })
            // Stopped only once the listener is added, as the upload may report at once.
            Literator.stopRecording()
        }

        // A failed upload is logged as an error but not thrown, so it never changes the test's own
        // outcome.
        if (!uploadSuccessful) Log.e("Literator", "Session video could not be uploaded.")
        return uploadSuccessful
    }

    /**
     * runCatching catches every Throwable, assertion errors included, and turns it into the error
     * field of the StepOutcome.
     */
    private fun runTest(): StepOutcome {
        // The test details come from the JUnit Description: display name, class, method, and the
        // description's hashCode.
        val info = TestInfo(description.displayName, description.className, description.methodName, description.hashCode())
        return runCatching { baseStatement.evaluate() }
            .let { StepOutcome(it.isSuccess, it.exceptionOrNull(), info) }
    }
}
