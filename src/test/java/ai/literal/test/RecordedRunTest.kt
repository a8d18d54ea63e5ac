/*
 * Runs the rule end to end against the stub SDK that ExampleApp starts, and checks its log lines,
 * since the stub records nothing. Name order matters because the stub never clears its permission
 * flag. The first-named test meets the consent window and grants it, and every later test starts
 * recording without it.
 */
package ai.literal.test

import ai.literal.core.client.Literator
import ai.literal.test.internal.LiteratorTestStatement
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode

/** The recording consent is kept for the whole class, so its first test is the one that taps it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApp::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class RecordedRunTest {

    @Test(timeout = 60_000)
    fun firstTestTapsStartNowAndLaterTestsSkipIt() {
        applyRule("first") {}.evaluate()
        assertTrue(Literator.isRecordingPermissionGranted())
        applyRule("second") {}.evaluate()

        val logs = logLines()
        // Only the first run performs the dialog step; the second logs it as skipped.
        assertEquals(listOf(
            "D/Literator-Test: first => Step 2: Accept permission dialog",
            "D/Literator-Test: second => Step 2: Accept permission dialog (skipped)"), logs.filter { "Step 2" in it })
        for (name in listOf("first", "second")) {
            assertTrue("D/Literator-Test: $name => Step 3: Ensure recording has started" in logs)
            // In the stub, an upload is successful exactly when a recording had been started, so
            // this shows that recording ran.
            assertTrue("D/Literator-Test: $name => onRecordingUploaded(true)" in logs)
            assertTrue("D/Literator: Test '$name' passed. Literal captured test: true" in logs)
        }
    }

    @Test(timeout = 60_000)
    fun recordsAndUploadsAFailingTestThenRethrowsItsError() {
        val error = IllegalStateException("expected failure")
        // The failing run is still uploaded, and then the same error object is rethrown.
        assertSame(error, assertThrows(IllegalStateException::class.java) { applyRule("failing") { throw error }.evaluate() })

        val logs = logLines()
        assertTrue("D/Literator-Test: failing => onRecordingUploaded(true)" in logs)
        assertTrue("D/Literator: Test 'failing' failed. Literal captured test: true" in logs)
    }

    @Test(timeout = 60_000)
    fun uploadWithNoRecordingFailsAndIsLogged() {
        // This statement is never evaluated, so no recording was started for it, and the upload is
        // expected to fail.
        val statement = LiteratorTestStatement(statementOf {}, Description.createTestDescription(javaClass, "none"))
        assertFalse(runBlocking { statement.uploadRecording() })
        assertTrue("E/Literator: Session video could not be uploaded." in logLines())
    }
}
