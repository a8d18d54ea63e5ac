/*
 * Installs a JUnit rule that runs each test through LiteratorTestStatement, which wraps the test
 * body.
 */
package ai.literal.test.client

import ai.literal.test.internal.LiteratorTestStatement
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement

class LiteratorTestRule : TestRule {

    override fun apply(base: Statement, description: Description): Statement = LiteratorTestStatement(base, description)
}
