/*
 * Retries a block with pauses between tries; only the final try's failure escapes, and times of
 * one or less still mean exactly one try.
 */
package ai.literal.test.internal

/**
 * Runs block until it returns without throwing, at most [times] tries, sleeping [delayMs] between
 * failed tries; the last failure is rethrown when every try failed.
 */
internal fun retry(times: Int, delayMs: Long, block: () -> Unit) {
    repeat(times - 1) {
        if (runCatching(block).isSuccess) return
        Thread.sleep(delayMs)
    }
    block()
}
