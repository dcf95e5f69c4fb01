/*
 * Checks FsWidgetParser.parse on lines of eight pipe-separated numbers. Fields must map in order,
 * the trailing CR LF must be cut from rawMessage, and the time argument must be kept. A line with
 * too few fields, a field that is not a number, or the first four fields all zero must give null.
 */
package cloud.synonia.client.fswidget

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

class FsWidgetParserTest {
    @Test fun goodLineFillsEachFieldInOrder() {
        val p = FsWidgetParser.parse("48.1|11.5|3500|90.5|88|120|130|-500\r\n", 7L)!!
        assertEquals(listOf(48.1, 11.5, 3500.0, 90.5, 88.0, 120.0, 130.0, -500.0),
            listOf(p.latitude, p.longitude, p.altitudeFeet, p.trackDegrees, p.magneticTrackDegrees,
                p.indicatedAirspeedKnots, p.groundSpeedKnots, p.verticalSpeedFpm))
        assertEquals(7L, p.receivedAtMillis)
        assertEquals("48.1|11.5|3500|90.5|88|120|130|-500", p.rawMessage)
    }

    @Test fun shortOrNonNumericLinesAreDropped() {
        assertNull(FsWidgetParser.parse("48.1|11.5|3500|90|88|120|130", 0L))
        assertNull(FsWidgetParser.parse("48.1|x|3500|90|88|120|130|0", 0L))
    }

    @Test fun allZeroFrameIsDroppedButOneNonZeroPositionFieldKeepsIt() {
        // The first four fields are zero, so the line is dropped even though the last four are
        // not. A non-zero fourth field alone is enough to keep a line.
        assertNull(FsWidgetParser.parse("0|0|0|0|5|5|5|5", 0L))
        assertNotNull(FsWidgetParser.parse("0|0|0|1|0|0|0|0", 0L))
    }
}
