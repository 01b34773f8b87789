package app.audio4

import app.audio.CurveData
import app.audio.CurvePoint
import app.audio.PeqConfig
import app.audio.PeqParams
import app.common.fromFilterPair
import audio.PEQParam
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A band from the analysis becomes a curve with its parameters; a peaking biquad peaks at its gain. */
@RunWith(RobolectricTestRunner::class)
class PeqResponseTest {
    @Test
    fun bandParametersMapOntoTheCurve() {
        val points = listOf(CurvePoint(100f, 3f))
        val curve = PeqConfig(CurveData("1", points), PeqParams(level = 100f, offset = -3f, gain = 2f)).fromFilterPair()
        assertEquals("1", curve.name)
        assertEquals(points, curve.curve)
        assertEquals(PEQParam(q = 2f, freq = 100f, gain = -3f), curve.influence)
    }

    @Test
    fun peakingResponseHasItsGainAtTheCentreAndNoneFarAway() {
        val model = ResponseModel(RuntimeEnvironment.getApplication(), "")
        val cut = model.computeResponse(1000.0, 2.0, -6.0, minFreq = 20, maxFreq = 20000, numPoints = 301)
        val centre = cut.minBy { kotlin.math.abs(it.freq - 1000f) }
        assertEquals(-6f, centre.value, 0.1f)
        assertEquals(-6f, cut.minOf { it.value }, 0.1f)
        assertEquals(0f, cut.first().value, 0.05f)
        assertEquals(20f, cut.first().freq, 0.01f)
        assertEquals(20000f, cut.last().freq, 1f)
    }
}
