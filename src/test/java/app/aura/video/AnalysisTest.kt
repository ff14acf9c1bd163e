/*
 * Checks the pace analysis without Robolectric or the plug-in. RhythmDetector is fed a sine trace
 * sampled 30 times a second and must name the moving axis and its frequency. SampleSmoother must
 * keep a strong sample whole, scale it by 0.85 when a sample is missing 0.1 s later, and fall back
 * to idle 0.5 s on. PacingController, fed 20 strong and then 20 idle samples, must never move more
 * than one level per sample and must end at 0.
 */
package app.aura.video

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.sin

/** The parts of the pace level: RhythmDetector, SampleSmoother and PacingController. */
class AnalysisTest {
    /**
     * Feeds [samples] points 1/30 s apart, with both axes in phase, and returns what the last
     * process() call gave. The default 120 samples span 4 s, so a 1.5 Hz trace holds six cycles.
     */
    private fun trace(hz: Double, ampX: Double, ampY: Double, samples: Int = 120): RhythmDetector.Metrics? {
        val detector = RhythmDetector()
        var metrics: RhythmDetector.Metrics? = null
        for (i in 0 until samples) {
            val t = i / 30.0
            detector.addSample(t, ampX * sin(2 * Math.PI * hz * t), ampY * sin(2 * Math.PI * hz * t))
            metrics = detector.process()
        }
        return metrics
    }

    private fun metrics(freqHz: Double, label: String, confidence: Double, timestamp: Double = 0.0) =
        RhythmDetector.Metrics(timestamp, freqHz, label, confidence, amplitude = 0.01, monotonicity = 0.5)

    @Test
    fun rhythmDetectorFindsTheFrequencyAndAxisOfATrace() {
        val vertical = trace(1.5, 0.0, 0.01)!!
        assertEquals("thrust_vertical", vertical.actionType)
        assertEquals(1.5, vertical.freqHz, 0.3)
        val horizontal = trace(2.0, 0.01, 0.0)!!
        assertEquals("thrust_horizontal", horizontal.actionType)
        assertEquals(2.0, horizontal.freqHz, 0.4)
        assertEquals("idle", trace(1.5, 0.0, 0.0)!!.actionType)
        // Five samples cover only about 0.13 s, which the detector is expected to answer with
        // null.
        assertNull(trace(1.5, 0.0, 0.01, samples = 5))
    }

    @Test
    fun sampleSmootherTakesTheFirstStrongSampleWholeAndResetsAfterAGap() {
        val smoother = SampleSmoother()
        assertEquals(2.0, smoother.update(metrics(2.0, "mixed", 0.5, timestamp = 10.0), 10.0).freqHz, 0.0)
        assertEquals(2.0 * 0.85, smoother.update(null, 10.1).freqHz, 1e-9)
        val reset = smoother.update(null, 10.5)
        assertEquals(0.0, reset.freqHz, 0.0)
        assertEquals("idle", reset.actionType)
    }

    @Test
    fun pacingControllerStepsOneLevelAtATimeAndFallsBackToZero() {
        val controller = PacingController()
        val rising = List(20) { controller.onSample(metrics(4.0, "thrust_vertical", 0.95)) }
        val falling = List(20) { controller.onSample(metrics(0.0, "idle", 0.0)) }
        val levels = listOf(0) + rising + falling
        // The leading 0 makes the first sample's step count too. A max of at least 5 needs the 20
        // strong samples to climb five levels, one at a time.
        assertTrue("$levels", levels.zipWithNext().all { (a, b) -> kotlin.math.abs(a - b) <= 1 } && levels.max() >= 5)
        assertEquals(0, levels.last())
    }
}
