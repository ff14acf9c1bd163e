/*
 * Filters a stream of RhythmDetector.Metrics samples into a steadier sample, returned by update on
 * every call as a snapshot of its running state. Missing samples and low-confidence samples pull
 * the state toward idle values, at rates decayOnGap and decayOnIdle, and clear it fully once
 * timeout has passed since the last accepted sample. The first accepted sample after a cleared
 * state is copied directly. Later samples are blended in with a weight that grows with confidence
 * and with the size of the frequency change.
 */
package app.aura.video

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * SampleSmoother applies EMA-like filtering to segment samples.
 */
class SampleSmoother(
    private val inertia: Double = 0.25,
    private val decayOnGap: Double = 0.85,
    private val decayOnIdle: Double = 0.45,
    private val timeout: Double = 0.35,
) {
    /**
     * Running state; dom and axis ratio rest at 1.0, the rest at 0, matching reset.
     */
    private var smoothedMeanF: Double = 0.0
    private var smoothedSpan: Double = 0.0
    private var smoothedCoverage: Double = 0.0
    private var label: String = "idle"
    private var smoothedDom: Double = 1.0
    private var smoothedAxisRatio: Double = 1.0
    /**
     * Timestamp of the last accepted sample; gap and idle calls do not move it, so the timeout
     * counts from it.
     */
    private var lastTime: Double = 0.0

    fun reset() {
        smoothedMeanF = 0.0
        smoothedSpan = 0.0
        smoothedCoverage = 0.0
        label = "idle"
        smoothedDom = 1.0
        smoothedAxisRatio = 1.0
        lastTime = 0.0
    }

    private fun snapshot(timestamp: Double): RhythmDetector.Metrics = RhythmDetector.Metrics(
        timestamp = timestamp,
        freqHz = smoothedMeanF,
        actionType = label,
        confidence = smoothedCoverage,
        amplitude = smoothedSpan,
        monotonicity = smoothedDom,
        axisMotionRatio = smoothedAxisRatio,
    )

    fun update(sample: RhythmDetector.Metrics?, now: Double): RhythmDetector.Metrics {
        if (sample == null) {
            smoothedMeanF *= decayOnGap
            smoothedSpan *= decayOnGap
            smoothedCoverage *= decayOnGap
            // Gaps pull dom and axis ratio toward 1 and the rest toward 0, the same values a full
            // reset uses.
            smoothedAxisRatio = 1.0 + (smoothedAxisRatio - 1.0) * decayOnGap
            smoothedDom = 1.0 - (1.0 - smoothedDom) * decayOnGap
            // now must be in the same unit as the sample timestamps for this comparison.
            if (now - lastTime >= timeout) {
                smoothedMeanF = 0.0
                smoothedSpan = 0.0
                smoothedCoverage = 0.0
                label = "idle"
                smoothedDom = 1.0
                smoothedAxisRatio = 1.0
            }
            return snapshot(now)
        }

        // Samples with confidence below 0.12 or no frequency decay the state faster than a gap
        // does.
        if (sample.confidence < 0.12 || sample.freqHz <= 0.0) {
            smoothedMeanF *= decayOnIdle
            smoothedSpan *= decayOnIdle
            smoothedCoverage *= decayOnIdle
            smoothedAxisRatio = 1.0 + (smoothedAxisRatio - 1.0) * decayOnIdle
            smoothedDom = 1.0 - (1.0 - smoothedDom) * decayOnIdle
            if (now - lastTime >= timeout) {
                smoothedMeanF = 0.0
                smoothedSpan = 0.0
                smoothedCoverage = 0.0
                label = "idle"
                smoothedDom = 1.0
                smoothedAxisRatio = 1.0
            }
            return snapshot(sample.timestamp)
        }

        // Seeds from the sample only when the state is fully cleared and confidence is at least
        // 0.22; a decayed but non-zero state goes to the blend below.
        if (smoothedMeanF <= 1e-6 && smoothedCoverage <= 1e-6 && sample.confidence >= 0.22) {
            smoothedMeanF = sample.freqHz
            smoothedSpan = sample.amplitude
            smoothedCoverage = sample.confidence
            label = sample.actionType
            smoothedDom = sample.monotonicity
            smoothedAxisRatio = sample.axisMotionRatio
            lastTime = sample.timestamp
            return snapshot(sample.timestamp)
        }

        lastTime = sample.timestamp
        val freqDiff = abs(sample.freqHz - smoothedMeanF)
        // The base weight scales with confidence, floored at 0.25, and is clamped to [0.05, 0.60].
        val alpha = (inertia * max(sample.confidence, 0.25)).coerceIn(0.05, 0.60)
        // Falls are followed faster than rises. With inertia 0.25 and confidence 0.8 the base is
        // 0.2: 2.0 → 1.0 gives weight 0.55 and 1.45, while 1.0 → 2.0 gives weight 0.4 and 1.4.
        val freqAlpha = if (sample.freqHz < smoothedMeanF) {
            (alpha + min(0.35, freqDiff * 0.35)).coerceIn(0.08, 0.85)
        } else {
            (alpha + min(0.25, freqDiff * 0.20)).coerceIn(0.08, 0.70)
        }

        smoothedMeanF = smoothedMeanF * (1 - freqAlpha) + sample.freqHz * freqAlpha
        smoothedSpan = smoothedSpan * (1 - freqAlpha) + sample.amplitude * freqAlpha
        smoothedCoverage = smoothedCoverage * (1 - freqAlpha) + sample.confidence * freqAlpha
        smoothedDom = (smoothedDom * (1 - freqAlpha) + sample.monotonicity * freqAlpha).coerceIn(0.0, 1.0)
        smoothedAxisRatio = (smoothedAxisRatio * (1 - freqAlpha) + sample.axisMotionRatio * freqAlpha).coerceIn(0.2, 5.0)

        // The label changes only on samples with confidence above 0.35, so weak samples keep the
        // previous label.
        if (sample.confidence > 0.35) {
            label = sample.actionType
        }
        return snapshot(sample.timestamp)
    }
}
