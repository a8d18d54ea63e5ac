/*
 * Creates, per instance, a UiDevice tied to the running test instrumentation, for driving the
 * device's UI.
 */
package ai.literal.test.internal;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.uiautomator.UiDevice;

public final class DeviceHolder {
    public final UiDevice device = UiDevice.getInstance(InstrumentationRegistry.getInstrumentation());
}
