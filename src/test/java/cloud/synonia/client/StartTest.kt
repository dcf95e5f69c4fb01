/*
 * Checks the first screen under Robolectric. The launcher intent must name MainActivity and the
 * running application must be a SynoniaApplication. The start, settings and PiP controls must be
 * shown, with the FSWidget status reading DISCONNECTED while nothing is connected.
 */
package cloud.synonia.client

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * Order 0 makes Device the outer rule. Its setup runs before the Compose rule launches
     * MainActivity, and its teardown runs after the activity is gone.
     */
    @get:Rule(order = 0) val device = Device()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test fun launcherOpensMapWithControlsAndStatus() {
        val launch = device.app.packageManager.getLaunchIntentForPackage(device.app.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        assertTrue(rule.activity.application is SynoniaApplication)
        rule.onNodeWithText("Start tracking").assertIsDisplayed()
        rule.onNodeWithText("Settings").assertIsDisplayed()
        rule.onNodeWithText("PiP").assertIsDisplayed()
        rule.onNodeWithText("FSWidget: DISCONNECTED").assertIsDisplayed()
    }
}
