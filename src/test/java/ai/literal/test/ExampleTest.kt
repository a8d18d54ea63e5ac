/*
 * Runs two activity tests under Robolectric, with LiteratorTestRule wrapped around each test
 * method. ExampleApp starts Literator when Robolectric creates the application, so the SDK is
 * initialized before any rule runs. onActivity builds a plain Activity through setup() on the main
 * thread and hands it to the test body.
 */
package ai.literal.test

import ai.literal.core.client.Literator
import ai.literal.test.client.LiteratorTestRule
import android.app.Activity
import android.app.Application
import androidx.test.platform.app.InstrumentationRegistry
import androidx.test.uiautomator.Configurator
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode

/** The app under test: it starts Literator at its start, as an app would. */
class ExampleApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Robolectric's clock stands still: UiAutomator must not wait for the UI to idle.
        Configurator.getInstance().waitForIdleTimeout = 0
        // An http scheme plus a host, so the stub's session starts instead of failing.
        Literator.init(this, "https://localhost/literator")
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApp::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class ExampleTest {

    @get:Rule
    val literatorRule = LiteratorTestRule()

    @Test
    fun opensAnActivity() = onActivity { assertFalse(it.isFinishing) }

    @Test
    fun finishesAnActivity() = onActivity {
        it.finish()
        assertTrue(it.isFinishing)
    }

    private fun onActivity(block: (Activity) -> Unit) = InstrumentationRegistry.getInstrumentation().runOnMainSync {
        block(Robolectric.buildActivity(Activity::class.java).setup().get())
    }
}
