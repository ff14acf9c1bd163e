/*
 * Keeps a sliding window of timestamped 2D positions and, on each call to process, estimates
 * whether the motion is rhythmic, with its frequency, confidence, amplitude and motion kind.
 * addSample feeds three parallel deques. process copies them, resamples onto a uniform grid,
 * detrends, runs the cycle estimator on both a long and a short tail of the stronger axis, blends
 * the two, then labels the motion by axis balance and rotation. Any sample removal (addSample,
 * trimWindow, reset) touches all three deques together so indices stay aligned. Strong results are
 * stored in the last* fields so carryForward can bridge short gaps.
 */
package app.aura.video

import java.util.ArrayDeque
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Window, duration and timeout parameters are multiplied by the sample rate or compared with
 * timestamps, so they are in timestamp units. noiseFloor, maxDrift, minPeakDelta and minRange are
 * compared with detrended position values.
 */
class RhythmDetector(
    private val windowSec: Double = 4.0,
    private val minPeriodSec: Double = 0.40,
    private val maxFreqHz: Double = 4.0,
    private val restDuration: Double = 1.1,
    private val fastWindow: Double = 1.2,
    private val smoothWindow: Double = 0.55,
    private val noiseScale: Double = 0.34,
    private val noiseFloor: Double = 0.0035,
    private val maxDrift: Double = 0.0012,
    private val windowScale: Double = 3.0,
    private val minPeakDelta: Double = 0.002,
    private val minRange: Double = 0.004,
    private val minPeaks: Int = 3,
    private val maxRate: Double = 2.8,
    private val idleTimeout: Double = 0.3,
) {
    /**
     * One estimate per process call. Idle results carry freqHz 0 and actionType "idle".
     * monotonicity is the signConsistency score, where 1 means every recent step had the same
     * sign. axisMotionRatio is the mean absolute x step over the mean absolute y step in the
     * recent tail.
     */
    data class Metrics(
        val timestamp: Double,
        val freqHz: Double,
        val actionType: String,
        val confidence: Double,
        val amplitude: Double,
        val monotonicity: Double = 1.0,
        val axisMotionRatio: Double = 1.0,
    )

    /**
     * Element i of timestamps, xSamples and ySamples belong to the same sample.
     */
    private val timestamps = ArrayDeque<Double>()
    private val xSamples = ArrayDeque<Double>()
    private val ySamples = ArrayDeque<Double>()
    /**
     * Counts consecutive full-length process calls that accepted no cycle. Any accepted, still or
     * short-window result sets it back to zero.
     */
    private var idleCount = 0
    /**
     * Sentinel far in the past, so carryForward's 0.22 gap check fails until saveMetrics stores a
     * real timestamp.
     */
    private var lastTimestamp = -1_000_000_000.0
    /**
     * These last* fields hold the most recent result that saveMetrics accepted and feed
     * carryForward.
     */
    private var lastFreqHz = 0.0
    private var lastConfidence = 0.0
    private var lastAmplitude = 0.0
    private var lastAction = "idle"
    private var lastMonotonicity = 1.0
    private var lastAxisRatio = 1.0

    /**
     * Eviction only checks from the front against the new timestamp, so it relies on timestamps
     * arriving in non-decreasing order.
     */
    fun addSample(ts: Double, x: Double, y: Double) {
        timestamps.addLast(ts)
        xSamples.addLast(x)
        ySamples.addLast(y)
        val cutoff = ts - windowSec
        while (timestamps.isNotEmpty() && timestamps.peekFirst() < cutoff) {
            timestamps.pollFirst()
            xSamples.pollFirst()
            ySamples.pollFirst()
        }
    }

    fun reset() {
        timestamps.clear()
        xSamples.clear()
        ySamples.clear()
        idleCount = 0
        lastTimestamp = -1_000_000_000.0
        lastFreqHz = 0.0
        lastConfidence = 0.0
        lastAmplitude = 0.0
        lastAction = "idle"
    }

    /**
     * Returns null with fewer than 6 samples or too short a span. May also trim the buffers,
     * change idleCount and update the saved result.
     */
    fun process(): Metrics? {
        if (timestamps.size < 6) return null
        val tArr = timestamps.toList()
        val xLive = xSamples.toList()
        val yLive = ySamples.toList()

        // Duplicate or near-equal timestamps are skipped so the median interval can't be zero.
        val dts = mutableListOf<Double>()
        for (i in 1 until tArr.size) {
            val dt = tArr[i] - tArr[i - 1]
            if (dt > 1e-6) dts.add(dt)
        }
        if (dts.isEmpty()) return null
        val sortedDts = dts.sorted()
        // For an even count this picks the upper of the two middle intervals.
        val dtMedian = sortedDts[sortedDts.size / 2]
        // Example: intervals of 0.05 give 20 Hz. Intervals of 0.02 (50 Hz) clamp to 20, and 0.5 (2
        // Hz) clamps to 6.
        val fs = clamp(1.0 / dtMedian, 6.0, 20.0)

        // Resample onto a uniform grid at the median sample rate
        val tOld = tArr[0]
        val tLast = tArr[tArr.size - 1]
        // Example: a span of 2.0 at fs 10 gives 21 grid points. Floating-point truncation can lose
        // the last point.
        val fixedN = ((tLast - tOld) / (1.0 / fs)).toInt() + 1
        // The minimum length is 5 points at fs 10 and 11 points at fs 20. The same bound gates the
        // short-window estimate below.
        if (fixedN < max(5, (fs * 0.55).toInt())) return null

        val tFixed = DoubleArray(fixedN) { tOld + (1.0 / fs) * it }
        // interpolate uses binary search, so tArr must be ascending.
        val xFixed = interpolate(tFixed, tArr.toDoubleArray(), xLive.toDoubleArray())
        val yFixed = interpolate(tFixed, tArr.toDoubleArray(), yLive.toDoubleArray())

        val xRes = detrend(xFixed, fs)
        val yRes = detrend(yFixed, fs)

        val xStd = stdDev(xRes)
        val yStd = stdDev(yRes)
        // Both axes are flat, so this returns idle without changing idleCount or the buffers.
        if (xStd + yStd < 1e-5) {
            return Metrics(timestamp = tLast, freqHz = 0.0, actionType = "idle", confidence = 0.0, amplitude = 0.0)
        }

        // At fs 10 this is max(4, 5) = 5 samples, capped at the series length.
        val smoothLen = min(max(4, (smoothWindow * fs).toInt()), xRes.size)
        val xSmooth = xRes.takeLast(smoothLen).toDoubleArray()
        val ySmooth = yRes.takeLast(smoothLen).toDoubleArray()
        val diffX = meanAbsDiff(xSmooth)
        val diffY = meanAbsDiff(ySmooth)
        // The 1e-6 terms keep the ratio finite when an axis does not move.
        val axisMotionRatio = (diffX + 1e-6) / (diffY + 1e-6)

        val noiseEstimate = max(stdDev(xSmooth), stdDev(ySmooth))
        val motionEstimate = max(xStd, yStd)
        // Still when the recent tail varies little compared with the whole window and each step is
        // tiny. Example: motionEstimate 0.02 gives a noise limit of max(0.0035, 0.0068) = 0.0068.
        // Trimming to about 0.55 keeps earlier motion from dominating later estimates.
        if (noiseEstimate < max(noiseFloor, motionEstimate * noiseScale) && max(diffX, diffY) < maxDrift) {
            trimWindow(max(smoothWindow, 0.45))
            idleCount = 0
            return Metrics(timestamp = tLast, freqHz = 0.0, actionType = "idle", confidence = 0.0, amplitude = noiseEstimate, axisMotionRatio = axisMotionRatio)
        }

        // On a tie the y axis is used.
        val mainSeries = if (yStd >= xStd) yRes else xRes
        val coarse = estimateCycle(mainSeries, fs)
        var freqHz = coarse.first
        var conf = coarse.second
        var amp = coarse.third

        // At fs 10 the short window is 12 samples.
        val shortWindowN = min(max(5, (fastWindow * fs).toInt()), mainSeries.size)
        var fastFreq = 0.0
        var fastConf = 0.0
        var fastAmp = 0.0
        if (shortWindowN >= max(5, (fs * 0.55).toInt())) {
            val slice = mainSeries.takeLast(shortWindowN)
            val fast = estimateCycle(slice.toDoubleArray(), fs)
            fastFreq = fast.first
            fastConf = fast.second
            fastAmp = fast.third
        }

        // Example: restDuration 1.1 at fs 10 needs at least 11 grid points.
        val insufficient = fixedN < (restDuration * fs).toInt()
        val sign = signConsistency(mainSeries, fs, smoothWindow)
        val longAccepted = conf >= 0.16 && freqHz > 0
        val acceptedFast = fastConf >= 0.16 && fastFreq > 0
        // A slow, almost one-directional drift is not a rhythm
        val (useLong, useFast) = if (sign > 0.90 && max(freqHz, fastFreq) < 1.2) Pair(false, false) else Pair(longAccepted, acceptedFast)

        // With a short window the drift veto is not applied, and stricter confidences (0.20 fast,
        // then 0.22 long) are required. With the defaults the frequency floor is 0.40 × 0.65 =
        // 0.26. Otherwise the last saved result is reused if recent, or idle is returned.
        if (insufficient) {
            idleCount = 0
            if (fastConf >= 0.20 && fastFreq >= minPeriodSec * 0.65) {
                freqHz = fastFreq; conf = fastConf; amp = fastAmp
            } else if (conf >= 0.22 && freqHz >= minPeriodSec * 0.65) {
                freqHz = coarse.first; conf = coarse.second; amp = coarse.third
            } else {
                return carryForward(tLast) ?: Metrics(timestamp = tLast, freqHz = 0.0, actionType = "idle", confidence = 0.0, amplitude = noiseEstimate, monotonicity = sign, axisMotionRatio = axisMotionRatio)
            }
        } else {
            // With idleTimeout 0.3 at fs 10, the buffers are trimmed from the third consecutive
            // rejected call onward.
            if (!useLong && !useFast) {
                idleCount++
                val idleFrames = max(1, (idleTimeout * fs).toInt())
                if (idleCount >= idleFrames) {
                    trimWindow(max(smoothWindow, 0.45))
                }
                return Metrics(timestamp = tLast, freqHz = 0.0, actionType = "idle", confidence = 0.0, amplitude = noiseEstimate, monotonicity = sign, axisMotionRatio = axisMotionRatio)
            }
            idleCount = 0
            var wc = if (useLong) conf else 0.0
            // The fast weight is boosted, and boosted again when the two estimates disagree.
            // Example: conf 0.5 at 1.0 Hz and fastConf 0.4 at 1.5 Hz give wf = 0.54 × 1.4 = 0.756
            // and a blended frequency of (0.5 + 1.134) / 1.256 ≈ 1.30 Hz.
            var wf = if (useFast) fastConf * 1.35 else 0.0
            if (useLong && useFast && abs(fastFreq - freqHz) > 0.20) {
                wf *= 1.4
            }
            val totalW = wc + wf
            if (totalW <= 1e-6) {
                return Metrics(timestamp = tLast, freqHz = 0.0, actionType = "idle", confidence = 0.0, amplitude = noiseEstimate, monotonicity = sign, axisMotionRatio = axisMotionRatio)
            }
            freqHz = (wc * freqHz + wf * fastFreq) / totalW
            // Continuing the example: 0.55 × 0.5 + 0.45 × 1.256 ≈ 0.84.
            conf = clamp(0.55 * max(conf, fastConf) + 0.45 * totalW, 0.0, 1.0)
            amp = max(if (useLong) amp else 0.0, if (useFast) fastAmp else 0.0)
        }

        // Classification uses the full detrended series, and the final confidence is 60% cycle
        // quality and 40% classification strength.
        val axis = classifyMotion(xRes, yRes)
        val confFinal = clamp(0.6 * conf + 0.4 * axis.second, 0.0, 1.0)

        val result = Metrics(
            timestamp = tLast,
            freqHz = freqHz,
            actionType = axis.first,
            confidence = confFinal,
            amplitude = amp,
            monotonicity = sign,
            axisMotionRatio = axisMotionRatio,
        )
        // Only frequencies above zero with confidence above 0.12 are saved for carryForward.
        saveMetrics(result)
        return result
    }

    /**
     * Returns (frequency, quality, half the peak-to-peak range). It takes the last windowScale·fs
     * samples, for example 30 at fs 10, removes a moving-average trend, then counts extrema. When
     * too few extrema are found it falls back to estimateFrequency.
     */
    private fun estimateCycle(mainSeries: DoubleArray, fs: Double): Triple<Double, Double, Double> {
        if (mainSeries.size < 5) return Triple(0.0, 0.0, 0.0)

        val mainN = min(mainSeries.size, max(5, (windowScale * fs).toInt()))
        val tail = mainSeries.takeLast(mainN).toDoubleArray()
        val tailRange = tail.max() - tail.min()
        // A tail range below minRange yields no frequency but still reports an amplitude.
        if (tailRange < minRange) return Triple(0.0, 0.0, tailRange * 0.5)

        val fineN = max(5, (fs * 0.50).toInt())
        // fineN at fs 10 is 5 samples, so movement slower than that window is removed before
        // extrema are counted.
        val ac = detrendWithWindow(tail, fineN)
        val pRange = ac.max() - ac.min()
        if (pRange < minRange * 0.5) {
            val fallback = estimateFrequency(ac, fs)
            return Triple(fallback.first, fallback.second, pRange * 0.5)
        }

        // Local extrema that stand out from at least one neighbour
        val peakThreshold = max(minPeakDelta, pRange * 0.20)
        val peaks = mutableListOf<Int>()
        val valleys = mutableListOf<Int>()

        for (i in 1 until ac.size - 1) {
            val prev = ac[i - 1]; val curr = ac[i]; val next = ac[i + 1]
            // Comparisons are strict, so plateau points with an equal neighbour are never extrema.
            if (curr > prev && curr > next && ((curr - prev) > peakThreshold || (curr - next) > peakThreshold)) peaks.add(i)
            if (curr < prev && curr < next && ((prev - curr) > peakThreshold || (next - curr) > peakThreshold)) valleys.add(i)
        }

        val peaksArr = peaks.map { Pair(it, ac[it]) }
        val valleysArr = valleys.map { Pair(it, ac[it]) }

        // Peaks and valleys are merged in time order.
        val combined = (peaksArr + valleysArr).sortedBy { it.first }
        if (combined.size < minPeaks) {
            val fallback = estimateFrequency(ac, fs)
            return Triple(fallback.first, fallback.second, pRange * 0.5)
        }

        // Keep only extrema that differ enough from the previously kept one
        val kept = mutableListOf(combined.first().first)
        var last = combined.first().second
        val minStep = minRange * 0.5
        // Each candidate is compared only with the value last kept. Nothing here forces peaks and
        // valleys to alternate.
        for ((idx, value) in combined.drop(1)) {
            if (Math.abs(value - last) >= minStep) {
                kept.add(idx); last = value
            }
        }
        if (kept.size < minPeaks) {
            val fallback = estimateFrequency(ac, fs)
            return Triple(fallback.first, fallback.second, pRange * 0.5)
        }

        val spacings = mutableListOf<Double>()
        for (i in 1 until kept.size) {
            val dt = (kept[i] - kept[i - 1]) / max(fs, 1e-6)
            // Gaps shorter than 0.10 are dropped.
            if (dt >= 0.10) spacings.add(dt)
        }
        if (spacings.isEmpty()) return Triple(0.0, 0.0, pRange * 0.5)

        val meanGap = spacings.average()
        if (meanGap <= 1e-6) return Triple(0.0, 0.0, pRange * 0.5)

        // Extrema alternate peak/valley, so a full cycle spans two gaps
        val cycleFreq = clamp(1.0 / (meanGap * 2.0), 0.0, maxFreqHz)
        if (cycleFreq <= 0.0) return Triple(0.0, 0.0, pRange * 0.5)

        // The coefficient of variation of the gaps. A single gap gets a fixed 0.6.
        val irregularity = if (spacings.size < 2) 0.6 else stdDev(spacings.toDoubleArray()) / (spacings.average() + 1e-6)
        // Example: irregularity 0.1, 8 kept extrema and a range of 0.02 give 0.55 × 0.895 + 0.25 +
        // 0.20 ≈ 0.94.
        val q = clamp(0.55 * clamp(1.0 - irregularity / 0.95, 0.0, 1.0) + 0.25 * clamp((kept.size - 2) / 6.0, 0.0, 1.0) + 0.20 * clamp(pRange / (minRange * 3.0 + 1e-6), 0.0, 1.0), 0.0, 1.0)

        return Triple(cycleFreq, q, pRange * 0.5)
    }

    /**
     * Example: a sine with range 0.02 running two full cycles over a duration of 2 has total
     * variation ≈ 0.08. That gives 0.08 / 0.04 = 2 cycles, or 1 Hz. The rate is capped at
     * min(maxRate, maxFreqHz), and quality never exceeds 0.45.
     */
    private fun estimateFrequency(seg: DoubleArray, fs: Double): Pair<Double, Double> {
        if (seg.size < 3) return Pair(0.0, 0.0)
        val segRange = seg.max() - seg.min()
        if (segRange < minRange * 0.5) return Pair(0.0, 0.0)

        val duration = (seg.size - 1) / max(fs, 1e-6)
        if (duration <= 1e-6) return Pair(0.0, 0.0)

        // Total variation divided by twice the range approximates the number of cycles
        var tv = 0.0
        for (i in 1 until seg.size) tv += Math.abs(seg[i] - seg[i - 1])

        val cycleFreq = clamp((tv / max(2.0 * segRange, 1e-6)) / duration, 0.0, min(maxRate, maxFreqHz))
        val q = clamp(0.12 + 0.22 * (segRange / (minRange + 1e-6)), 0.0, 0.45)
        return Pair(cycleFreq, q)
    }

    private fun classifyMotion(xRes: DoubleArray, yRes: DoubleArray): Pair<String, Double> {
        val xMean = xRes.average()
        val yMean = yRes.average()
        val xCentered = xRes.map { it - xMean }.toDoubleArray()
        val yCentered = yRes.map { it - yMean }.toDoubleArray()
        val xStd = stdDev(xCentered)
        val yStd = stdDev(yCentered)
        if (xStd + yStd < 1e-5) return Pair("idle", 1.0)

        // Above 1 means more vertical spread. For example, 2.0 yields thrust_vertical with
        // strength (2.0 − 1.2) / 1.5 ≈ 0.53.
        val axisRatio = (yStd + 1e-6) / (xStd + 1e-6)
        // Pearson correlation of the two axes. It is zero when either axis barely moves.
        val corr = if (xStd > 1e-6 && yStd > 1e-6) {
            val xCenteredMean = xCentered.average()
            val yCenteredMean = yCentered.average()
            val xDev = xCentered.map { it - xCenteredMean }.toDoubleArray()
            val yDev = yCentered.map { it - yCenteredMean }.toDoubleArray()
            val dot = xDev.indices.sumOf { xDev[it] * yDev[it] }
            val norm1 = sqrt(xDev.sumOf { it * it } * yDev.sumOf { it * it })
            if (norm1 > 1e-10) clamp(dot / norm1, -1.0, 1.0) else 0.0
        } else 0.0

        // Mean signed area swept between consecutive samples indicates circular motion
        var cross = 0.0
        // Each term is twice the signed triangle area swept around the mean. Summing before taking
        // the absolute value makes opposite rotations cancel.
        if (xCentered.size > 2) {
            for (i in 0 until xCentered.size - 1) {
                cross += xCentered[i] * yCentered[i + 1] - yCentered[i] * xCentered[i + 1]
            }
            cross = Math.abs(cross) / xCentered.size
        }
        // For a circle of radius r with angle step d, each term is r² sin d and xStd·yStd ≈ r²/2,
        // so coupling ≈ 2 sin d. At 1 Hz sampled at 10 Hz that is about 1.18.
        val couplingStrength = cross / (xStd * yStd + 1e-6)

        return when {
            axisRatio > 1.7 -> Pair("thrust_vertical", clamp((axisRatio - 1.2) / 1.5, 0.0, 1.0))
            // Example: a ratio of 0.5 gives strength (0.9 − 0.5) / 0.7 ≈ 0.57.
            axisRatio < 0.6 -> Pair("thrust_horizontal", clamp((0.9 - axisRatio) / 0.7, 0.0, 1.0))
            couplingStrength > 0.20 && Math.abs(corr) < 0.45 -> Pair("grinding", clamp(couplingStrength * 2.0, 0.0, 1.0))
            else -> {
                val spread = 1.0 - Math.abs(xStd - yStd) / (xStd + yStd + 1e-6)
                // A mixed result never reports a strength below 0.55.
                val mixed = clamp(0.5 * spread + 0.3 * (1.0 - Math.abs(corr)) + 0.2 * clamp(couplingStrength * 3.0, 0.0, 1.0), 0.55, 1.0)
                Pair("mixed", mixed)
            }
        }
    }

    /**
     * Takes the absolute mean of step signs over the last smoothWindow·fs samples. Near 0 means
     * back-and-forth and 1 means one direction. Too few samples, or no non-zero steps, also return
     * 1.
     */
    private fun signConsistency(mainSeries: DoubleArray, fs: Double, smoothWindow: Double): Double {
        if (mainSeries.size < 4) return 1.0
        val smoothN = min(mainSeries.size, max(4, (smoothWindow * fs).toInt()))
        val windowed = mainSeries.takeLast(smoothN)
        val signs = mutableListOf<Double>()
        for (i in 1 until windowed.size) {
            val dt = windowed[i] - windowed[i - 1]
            if (Math.abs(dt) > 1e-7) signs.add(if (dt > 0) 1.0 else -1.0)
        }
        if (signs.isEmpty()) return 1.0
        return Math.abs(signs.average())
    }

    /**
     * Series shorter than 12 are only mean-centred. Otherwise the window is fs / minPeriodSec
     * samples, for example 10 / 0.4 = 25 at fs 10, capped at the series length.
     */
    private fun detrend(series: DoubleArray, fs: Double): DoubleArray {
        val avg = series.average()
        val centered = series.map { it - avg }.toDoubleArray()
        if (centered.size < 12) return centered
        val windows = max(3, (fs.toDouble() / max(minPeriodSec, 1e-3)).toInt())
        var windowSize = windows.coerceAtMost(centered.size)
        // An odd window keeps the average centred on each sample.
        if (windowSize % 2 == 0) windowSize -= 1
        if (windowSize < 3) return centered
        val trend = movingAverage(centered, windowSize)
        val result = DoubleArray(centered.size)
        for (i in centered.indices) {
            result[i] = centered[i] - trend[i]
        }
        return result
    }

    private fun detrendWithWindow(series: DoubleArray, windowSize: Int): DoubleArray {
        if (series.size < 3) {
            val mean = series.average()
            return series.map { it - mean }.toDoubleArray()
        }
        val cappedSize = max(3, windowSize).coerceAtMost(series.size)
        val oddSize = if (cappedSize % 2 == 0) cappedSize - 1 else cappedSize
        if (oddSize < 3) {
            val mean = series.average()
            return series.map { it - mean }.toDoubleArray()
        }
        val trend = movingAverage(series, oddSize)
        val result = DoubleArray(series.size)
        for (i in series.indices) {
            result[i] = series[i] - trend[i]
        }
        return result
    }

    /**
     * Centred average that shrinks at the edges. With window 5, index 0 averages only 3 samples.
     */
    private fun movingAverage(series: DoubleArray, windowSize: Int): DoubleArray {
        val half = windowSize / 2
        val result = DoubleArray(series.size)
        for (i in series.indices) {
            val start = max(0, i - half)
            val end = min(series.size - 1, i + half)
            var sum = 0.0
            for (j in start..end) {
                sum += series[j]
            }
            result[i] = sum / (end - start + 1)
        }
        return result
    }

    /**
     * Linear interpolation that holds the end values outside the old range. The search keeps
     * xOld[j] ≤ xi < xOld[k], so the divisor is positive even with duplicate timestamps.
     */
    private fun interpolate(xNew: DoubleArray, xOld: DoubleArray, yOld: DoubleArray): DoubleArray {
        val yNew = DoubleArray(xNew.size)
        for (i in xNew.indices) {
            val xi = xNew[i]
            if (xi <= xOld.first()) {
                yNew[i] = yOld.first()
                continue
            }
            if (xi >= xOld.last()) {
                yNew[i] = yOld.last()
                continue
            }
            var j = 0
            var k = xOld.size - 1
            while (k - j > 1) {
                val mid = (j + k) / 2
                if (xOld[mid] <= xi) j = mid else k = mid
            }
            val t = (xi - xOld[j]) / (xOld[k] - xOld[j])
            yNew[i] = yOld[j] + t * (yOld[k] - yOld[j])
        }
        return yNew
    }

    /**
     * Population standard deviation, dividing by n. Fewer than two values give 0.
     */
    private fun stdDev(values: DoubleArray): Double {
        if (values.size < 2) return 0.0
        val mean = values.average()
        val v = values.map { (it - mean) * (it - mean) }
        return sqrt(v.average())
    }

    private fun meanAbsDiff(values: DoubleArray): Double {
        if (values.size < 2) return 0.0
        var sum = 0.0
        for (i in 1 until values.size) sum += Math.abs(values[i] - values[i - 1])
        return sum / (values.size - 1)
    }

    /**
     * Keeps at least the last 0.10, measured from the newest timestamp.
     */
    private fun trimWindow(keepSec: Double) {
        if (timestamps.isEmpty()) return
        val tail = timestamps.peekLast()
        val cutoff = tail - max(0.10, keepSec)
        while (timestamps.isNotEmpty() && timestamps.peekFirst() < cutoff) {
            timestamps.pollFirst()
            xSamples.pollFirst()
            ySamples.pollFirst()
        }
    }

    private fun clamp(v: Double, low: Double, high: Double): Double = v.coerceIn(low, high)

    /**
     * Reuses the saved result only within 0.22 of it. Frequency and amplitude decay by 10% and
     * confidence by 30% on each reuse.
     */
    private fun carryForward(tt: Double): Metrics? {
        if (tt - lastTimestamp > 0.22 || lastFreqHz <= 0) return null
        return Metrics(
            timestamp = tt,
            freqHz = lastFreqHz * 0.9,
            actionType = lastAction,
            confidence = lastConfidence * 0.7,
            amplitude = lastAmplitude * 0.9,
            monotonicity = lastMonotonicity,
            axisMotionRatio = lastAxisRatio,
        )
    }

    private fun saveMetrics(metrics: Metrics) {
        if (metrics.freqHz <= 0 || metrics.confidence <= 0.12) return
        lastTimestamp = metrics.timestamp
        lastFreqHz = metrics.freqHz
        lastConfidence = metrics.confidence
        lastAmplitude = metrics.amplitude
        lastAction = metrics.actionType
        lastMonotonicity = metrics.monotonicity
        lastAxisRatio = metrics.axisMotionRatio
    }
}
