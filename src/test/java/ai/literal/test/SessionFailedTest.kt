/*
 * Checks that a session that cannot start leaves the test running, only unrecorded.
 */
package ai.literal.test

import ai.literal.core.client.Literator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SessionFailedTest {

    @Test
    fun runsUnrecordedWhenTheSessionCannotStart() {
        // A lone space is not a valid URI, so the stub's worker stores a session failure instead
        // of a session URL.
        Literator.init(RuntimeEnvironment.getApplication(), " ")
        var ran = false
        applyRule("unrecorded") { ran = true }.evaluate()

        assertTrue(ran)
        assertTrue(Literator.isSessionInvalid())
        assertEquals(listOf(
            "E/Literator: Literator session could not be started. Test will not be recorded.",
            "D/Literator: Test 'unrecorded' passed. Literal captured test: false"), logLines().filter { "/Literator:" in it })
    }
}
