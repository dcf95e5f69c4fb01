/*
 * Drives the settings screen through the real activity by typing into labelled fields, pressing
 * Save and reading back from SettingsRepository. It checks that normalised values survive a fresh
 * repository load, that an ATC callsign is refused with nothing saved, and that the simulator
 * probe reports a running bridge and then its absence.
 */
package cloud.synonia.client

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import cloud.synonia.client.data.AppSettings
import cloud.synonia.client.data.SettingsRepository
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.FsWidgetBridge

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @get:Rule(order = 0) val device = Device()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Matches the editable node whose text includes the label, scrolls to it and replaces its
     * whole content.
     */
    private fun type(label: String, text: String) =
        rule.onNode(hasSetTextAction() and hasText(label)).performScrollTo().performTextReplacement(text)

    private fun save() = rule.onNodeWithText("Save").performScrollTo().performClick()

    /**
     * Polls for up to 10 seconds until some node contains the text as a substring.
     */
    private fun awaitText(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun savesNormalisedSettingsThatOutliveARestart() {
        rule.onNodeWithText("Settings").performClick()
        type("Server URL", "http://127.0.0.1:8080/")
        type("API key", "abc 123")
        type("Callsign", "dlh1")
        type("Squawk", "42")
        save()
        awaitText("API key trimmed")
        val saved = SettingsRepository.get(device.app).current()
        // Expected normalisation: the trailing slash is dropped, the space is removed, the
        // callsign is upper-cased and the squawk is padded to four digits.
        assertEquals(listOf("http://127.0.0.1:8080", "abc123", "DLH1", "0042"),
            listOf(saved.serverUrl, saved.apiKey, saved.callsign, saved.squawkCode))
        rule.onNodeWithContentDescription("Back").performClick()
        rule.onNodeWithText("Start tracking").assertIsDisplayed()

        // Dropping the singleton makes the next get() load from disk. Waiting for a value other
        // than the default skips the initial empty settings.
        device.forgetSettingsRepository()
        val reloaded = runBlocking { SettingsRepository.get(device.app).settings.first { it != AppSettings() } }
        assertEquals(saved, reloaded)
    }

    @Test fun atcCallsignIsRefusedAndNothingSaved() {
        rule.onNodeWithText("Settings").performClick()
        type("Callsign", "atc_eddf")
        save()
        awaitText("ATC callsigns are not allowed")
        // The refused callsign leaves the stored callsign empty.
        assertEquals("", SettingsRepository.get(device.app).current().callsign)
    }

    @Test fun probeDetectsTheBridgeThenReportsItMissing() {
        // The bridge is started before the screen opens, so the probe made on opening finds it.
        val bridge = FsWidgetBridge(48.3538, 11.7861, 0.0, 90.0, 1500.0, 0.0)
        rule.onNodeWithText("Settings").performClick()
        awaitText("FSWidget detected at 127.0.0.1 (48.35380, 11.78610)")
        rule.onNodeWithText("Position 48.35380, 11.78610, 1500 ft").assertIsDisplayed()
        bridge.close()
        // With the bridge closed, a fresh probe must report that FSWidget is not found.
        rule.onNodeWithText("Probe again").performClick()
        awaitText("FSWidget not found")
    }
}
