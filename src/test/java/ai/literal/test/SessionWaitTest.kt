/*
 * Checks that the rule waits for a session that is still being set up, rather than running the
 * test unrecorded. The stub does all its work on one thread in call order. A listener parked on a
 * latch therefore holds back init's session task until a side thread opens the latch half a second
 * later, while evaluate is already running.
 */
package ai.literal.test

import ai.literal.core.client.Literator
import ai.literal.core.client.base.LiteratorRecordingListener
import androidx.test.uiautomator.Configurator
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.LooperMode
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class SessionWaitTest {

    @Test
    fun waitsForASessionThatIsStillStarting() {
        // Set here because this class has no ExampleApp to do it.
        Configurator.getInstance().waitForIdleTimeout = 0
        // Keeps Literator's thread busy, so the session is still starting when the rule begins: with
        // nothing recording, stopRecording reports an upload, and its listener waits for the gate.
        val gate = CountDownLatch(1)
        Literator.addListener(object : LiteratorRecordingListener {
            override fun onRecordingUploaded(successful: Boolean) {
                gate.await()
                Literator.removeListener(this)
            }
        })
        // Queued after the listener's registration on the same thread, so the listener is in place
        // for this report.
        Literator.stopRecording()
        Literator.init(RuntimeEnvironment.getApplication(), "https://localhost/literator")
        val statement = applyRule("waiting") {}
        thread { Thread.sleep(500).also { gate.countDown() } }
        statement.evaluate()

        val logs = logLines()
        assertTrue(logs.any { it.startsWith("D/Literator-Test: waiting => Session started. Results will be uploaded to (https://localhost/literator/sessions/") })
        assertTrue("D/Literator: Test 'waiting' passed. Literal captured test: true" in logs)
    }
}
