package app.audio4

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A peaking biquad peaks at its gain. */
@RunWith(RobolectricTestRunner::class)
class PeqResponseTest {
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
