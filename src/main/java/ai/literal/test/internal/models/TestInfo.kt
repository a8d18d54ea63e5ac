/*
 * Immutable value record carrying one test's names and numeric identifier.
 */
package ai.literal.test.internal.models

/**
 * Data class equality and hashing compare all four fields together.
 */
data class TestInfo(
    val displayName: String,
    val className: String,
    val methodName: String,
    val uniqueId: Int
)
