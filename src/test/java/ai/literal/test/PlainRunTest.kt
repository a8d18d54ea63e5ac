/*
 * Checks that with no Literator the rule only runs the test body. A passing body runs, a failing
 * body's own error comes out unchanged, and each test logs one skipped-steps line and one result
 * line.
 */
package ai.literal.test

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Literator is never initialized here. */
@RunWith(RobolectricTestRunner::class)
class PlainRunTest {

    @Test
    fun runsUnrecordedAndKeepsTheTestsOwnResult() {
        var ran = false
        applyRule("passing") { ran = true }.evaluate()
        val error = AssertionError("expected failure")
        // assertSame proves the rule rethrows the very same error object, not a wrapper.
        assertSame(error, assertThrows(AssertionError::class.java) { applyRule("failing") { throw error }.evaluate() })

        assertTrue(ran)
        assertEquals(listOf(
            "D/Literator-Test: passing => Step 4: Run test (All other steps skipped since Literator is not initialized)",
            "D/Literator: Test 'passing' passed. Literal captured test: false",
            "D/Literator-Test: failing => Step 4: Run test (All other steps skipped since Literator is not initialized)",
            "D/Literator: Test 'failing' failed. Literal captured test: false"), logLines().filter { "Literator" in it })
    }
}
