/*
 * Records one step's result: whether it succeeded, an optional error, and its non-null TestInfo
 * details.
 */
package ai.literal.test.internal.models;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class StepOutcome {
    /**
     * This is the only mutable field, so it can be set after construction; it starts as false.
     */
    public boolean captured;
    public final boolean succeeded;
    @Nullable
    public final Throwable error;
    @NotNull
    public final TestInfo details;
    public StepOutcome(boolean succeeded, @Nullable Throwable error, @NotNull TestInfo details) {
        this.succeeded = succeeded;
        this.error = error;
        this.details = details;
    }
}
