/*
 * Lets the tests drive the rule directly, as JUnit would apply it, and read what Robolectric's log
 * captured.
 */
package ai.literal.test

import ai.literal.test.client.LiteratorTestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.shadows.ShadowLog

/** The rule applied to a test body, as JUnit applies it to a test method. */
fun applyRule(methodName: String, body: () -> Unit): Statement = LiteratorTestRule().apply(
    statementOf(body), Description.createTestDescription(ExampleTest::class.java, methodName))

/**
 * Adapts a lambda into a JUnit Statement, the form a rule wraps and returns.
 */
fun statementOf(body: () -> Unit) = object : Statement() {
    override fun evaluate() = body()
}

/** The lines logged so far, as logcat prints them: "D/tag: message". */
fun logLines() = ShadowLog.getLogs().map { "${"VDIWE"[it.type - 2]}/${it.tag}: ${it.msg}" }
