/*
 * Fixes pure input rules. A squawk is trimmed and padded to four digits, or becomes "0000" when
 * too long, not numeric or null. A route keeps only allowed characters, or reads "NO DATA" when
 * none remain. A blank server URL takes the default.
 */
package cloud.synonia.client.api

import org.junit.Assert.assertEquals
import org.junit.Test

class FlightPlanRulesTest {
    @Test fun squawkOutOfRangeOrNotNumericBecomesZero() {
        assertEquals(listOf("7700", "0000", "0000", "0000"),
            listOf(" 7700 ", "12345", "77a", null).map(FlightPlanUtils::validateAndPadSquawkCode))
    }

    @Test fun routeKeepsLettersDigitsSpacesDotsAndSlashes() {
        assertEquals("EDDM DCT/KJFK N0450F350", FlightPlanUtils.sanitizeFlightplanRoute("EDDM; DCT/KJFK N0450F350!"))
        assertEquals("NO DATA", FlightPlanUtils.sanitizeFlightplanRoute("<>"))
    }

    @Test fun blankServerUrlFallsBackToTheDefault() {
        assertEquals("https://synonia.cloud", ApiCredentialsUtils.sanitizeServerUrl("  "))
    }
}
