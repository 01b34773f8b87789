/*
 * Stand-in for the native room-correction library libroomfixprolib (NativeLib's external funs; no .so
 * can be had). A Robolectric shadow, registered for every test and the start in robolectric.properties;
 * it skips System.loadLibrary and computes each answer from what roomFixInit was given:
 * - a response curve is a recording's spectrum over the raw sweep's (FFT; both at recordingFS, the rate
 *   the app makes them at), in dB, at curveLength
 *   log-spaced frequencies from startFreq to endFreq; smoothed ones average the power over 1/N octave
 *   (N = near/far-field octave number). Curves with an offset are shifted to 0 dB mean over
 *   [startNormalFreq, endNormalFreq]. Far field is the power mean of the listen recordings.
 * - calibration is the external mic's curve, or else near field less the near-field reference (the
 *   phone mic's own colouring); FFcal = far field less calibration.
 * - error = FFcal less the target (plus the slope type's dB/octave below fb). PEQ: up to biquadNum
 *   peaking biquads, each at the largest remaining error, gain = minus that error clamped to
 *   [boostMin, boostMax + limit curve], Q from the error's half-height width clamped to
 *   [qFindingLimit, qFinding]; each band's response is its biquad's, at playbackFS.
 * - headroom gain = the largest boost. The mic band check gives 1 when the recording's level in the low
 *   band is no more than 20 dB under its level in the high band, else 0.
 * Curve types follow CurveType; bufType 0 gives values, 1 frequencies. PEQ params are {Hz, dB, Q}.
 */
package fake;

import com.evdatix.roomfixprolib.NativeLib;

import org.apache.commons.math3.complex.Complex;
import org.apache.commons.math3.transform.DftNormalization;
import org.apache.commons.math3.transform.FastFourierTransformer;
import org.apache.commons.math3.transform.TransformType;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Implements(NativeLib.class)
public class ShadowNativeLib {
    private static final double[] SLOPES = {0, 3, 6, 12, 18, 24, -3, -6, -12, -18, -24};
    private float[] freqs = new float[0];
    private float[][] curves = new float[20][0];
    private float[][] peqData = new float[0][];
    private float[][] peqParams = new float[0][];
    private float headroom;

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected void roomFixInit(int channelCount, float[] speakerAudioArray, List<float[]> listenAudioList, int biquadNum,
            float qFinding, float qFindingLimit, int startFreq, int endFreq, float weight, int bandNum, int measureNum,
            int channelSelection, int nearFieldOctaveNum, int farFieldOctaveNum, int curveLength,
            List<Float> nearFieldRefCurveData, List<Float> nearFieldRefCurveFrequency, boolean isUseExtMic,
            List<Float> micCalData, List<Float> micCalFrequency, List<Float> rawSweep, int playbackFS, int recordingFS,
            float boostMin, float boostMax, int startNormalFreq, int endNormalFreq, List<Float> limitCurveData,
            List<Float> limitCurveFrequency, List<Float> targetCurveData, List<Float> targetCurveFrequency,
            int filterType, int slopeType, int fb) {
        int fs = recordingFS > 0 ? recordingFS : 48000;
        int pfs = playbackFS > 0 ? playbackFS : fs;
        int n = Math.max(curveLength, 2);
        freqs = new float[n];
        for (int i = 0; i < n; i++) {
            freqs[i] = (float) (startFreq * Math.pow((double) endFreq / startFreq, i / (n - 1.0)));
        }
        speakerAudioArray = channel(speakerAudioArray, channelCount, channelSelection);
        List<float[]> listen = new ArrayList<>();
        for (float[] r : listenAudioList) listen.add(channel(r, channelCount, channelSelection));
        float[] sweep = new float[rawSweep.size()];
        for (int i = 0; i < sweep.length; i++) sweep[i] = rawSweep.get(i);
        int len = Math.max(sweep.length, speakerAudioArray.length);
        for (float[] r : listen) len = Math.max(len, r.length);
        int fft = Integer.highestOneBit(Math.max(len, 2) - 1) << 1;
        double[] ref = power(sweep, fft);
        List<double[]> far = new ArrayList<>();
        for (float[] r : listen) far.add(power(r, fft));
        double[] near = speakerAudioArray.length > 0 ? power(speakerAudioArray, fft) : null;

        float[] nfRaw = response(near == null ? List.of() : List.of(near), ref, fs, fft, 0);
        float[] nfSmooth = response(near == null ? List.of() : List.of(near), ref, fs, fft, nearFieldOctaveNum);
        float[] ffRaw = normalize(response(far, ref, fs, fft, 0), startNormalFreq, endNormalFreq);
        float[] ffSmooth = normalize(response(far, ref, fs, fft, farFieldOctaveNum), startNormalFreq, endNormalFreq);
        float[] nfRef = interpolate(nearFieldRefCurveFrequency, nearFieldRefCurveData);
        float[] micCal = interpolate(micCalFrequency, micCalData);
        float[] calRaw = new float[n];
        for (int i = 0; i < n; i++) {
            calRaw[i] = isUseExtMic ? micCal[i] : near == null ? 0 : nfSmooth[i] - nfRef[i];
        }
        float[] cal = normalize(calRaw, startNormalFreq, endNormalFreq);
        float[] ffCalRaw = new float[n];
        for (int i = 0; i < n; i++) ffCalRaw[i] = ffSmooth[i] - cal[i];
        float[] ffCal = normalize(ffCalRaw, startNormalFreq, endNormalFreq);
        float[] target = interpolate(targetCurveFrequency, targetCurveData);
        double slope = slopeType >= 0 && slopeType < SLOPES.length ? SLOPES[slopeType] : 0;
        float[] error = new float[n];
        for (int i = 0; i < n; i++) {
            target[i] += (float) (slope * Math.max(0, Math.log(fb / freqs[i]) / Math.log(2)));
            error[i] = ffCal[i] - target[i];
        }
        float[] limit = interpolate(limitCurveFrequency, limitCurveData);

        // Bands are placed one at a time where the error left over is largest.
        peqData = new float[Math.max(biquadNum, 0)][];
        peqParams = new float[peqData.length][];
        float[] eqSum = new float[n];
        float[] residual = error.clone();
        boolean[] skip = new boolean[n];
        headroom = 0;
        float qMin = Math.min(qFindingLimit, qFinding), qMax = Math.max(qFindingLimit, qFinding);
        for (int b = 0; b < peqData.length; b++) {
            float[] param = {freqs[0], 0, qMax};
            while (true) {
                int p = -1;
                for (int i = 0; i < n; i++) {
                    if (!skip[i] && (p < 0 || Math.abs(residual[i]) > Math.abs(residual[p]))) p = i;
                }
                if (p < 0 || Math.abs(residual[p]) < 0.5f) break;
                float gain = Math.max(boostMin, Math.min(Math.min(boostMax, boostMax + limit[p]), -residual[p]));
                if (Math.abs(gain) < 0.1f) {
                    skip[p] = true;
                    continue;
                }
                int lo = p, hi = p;
                while (lo > 0 && residual[lo - 1] * residual[p] > 0 && Math.abs(residual[lo - 1]) > Math.abs(residual[p]) / 2) lo--;
                while (hi < n - 1 && residual[hi + 1] * residual[p] > 0 && Math.abs(residual[hi + 1]) > Math.abs(residual[p]) / 2) hi++;
                double bw = (Math.log((double) freqs[hi] / freqs[lo]) + Math.log((double) freqs[1] / freqs[0])) / Math.log(2);
                double q = Math.sqrt(Math.pow(2, bw)) / (Math.pow(2, bw) - 1);
                param = new float[]{freqs[p], gain, (float) Math.max(qMin, Math.min(qMax, q))};
                skip[p] = true;
                break;
            }
            peqParams[b] = param;
            peqData[b] = peaking(param[0], param[2], param[1], pfs);
            for (int i = 0; i < n; i++) {
                eqSum[i] += peqData[b][i];
                residual[i] += peqData[b][i];
            }
            headroom = Math.max(headroom, param[1]);
        }

        float[] sweepInverse = new float[n];
        for (int i = 0; i < n; i++) sweepInverse[i] = (float) (-10 * Math.log10(band(ref, freqs[i], freqs[i], fs, fft) + 1e-20));
        curves = new float[][]{
                normalize(nfSmooth, startNormalFreq, endNormalFreq), normalize(nfRaw, startNormalFreq, endNormalFreq),
                nfSmooth, nfRaw, ffSmooth, ffRaw, cal, calRaw, ffCal, ffCalRaw, plus(ffCal, eqSum), plus(ffRaw, eqSum),
                plus(ffSmooth, eqSum), normalize(sweepInverse, startNormalFreq, endNormalFreq), eqSum, limit, nfRef, micCal,
                target, error};
    }

    @Implementation
    protected float[] getPEQDataFromJNI(int peqIndex) {
        return peqIndex >= 1 && peqIndex <= peqData.length ? peqData[peqIndex - 1].clone() : new float[0];
    }

    @Implementation
    protected float[] getPEQParamFromJNI(int peqIndex) {
        return peqIndex >= 1 && peqIndex <= peqParams.length ? peqParams[peqIndex - 1].clone() : new float[3];
    }

    @Implementation
    protected float[] getCurveDataFromJNI(int curveType, int bufType) {
        if (bufType == 1) return freqs.clone();
        return curveType >= 0 && curveType < curves.length ? curves[curveType].clone() : new float[0];
    }

    @Implementation
    protected float getHeadroomGainValueFromJNI() {
        return headroom;
    }

    /** Positions as RoomFixManager passes them: fs, recording, freqNum, low band, high band. */
    @Implementation
    protected int runMicFreqBandCheck(int fs, List<Float> audio, int freqNum, float lowBandFrom, float lowBandTo,
            float highBandFrom, float highBandTo) {
        float[] x = new float[audio.size()];
        for (int i = 0; i < x.length; i++) x[i] = audio.get(i);
        int fft = Integer.highestOneBit(Math.max(x.length, 2) - 1) << 1;
        double[] pw = power(x, fft);
        double low = level(pw, lowBandFrom, lowBandTo, freqNum, fs, fft);
        double high = level(pw, highBandFrom, highBandTo, freqNum, fs, fft);
        return high > -200 && low >= high - 20 ? 1 : 0;
    }

    @Implementation
    protected void roomFixClear() {
        freqs = new float[0];
        curves = new float[20][0];
        peqData = new float[0][];
        peqParams = new float[0][];
        headroom = 0;
    }

    /** One channel of interleaved samples. */
    private static float[] channel(float[] x, int count, int selection) {
        if (count <= 1) return x;
        int c = Math.max(0, Math.min(selection, count - 1));
        float[] out = new float[x.length / count];
        for (int i = 0; i < out.length; i++) out[i] = x[i * count + c];
        return out;
    }

    /** Mean level in dB over points log-spaced in [from, to], each one bin wide. */
    private static double level(double[] pw, float from, float to, int points, int fs, int fft) {
        int m = Math.max(points, 1);
        double sum = 0;
        for (int i = 0; i < m; i++) {
            double f = m == 1 ? Math.sqrt(from * to) : from * Math.pow((double) to / from, i / (m - 1.0));
            sum += 10 * Math.log10(band(pw, f, f, fs, fft) + 1e-30);
        }
        return sum / m;
    }

    private static double[] power(float[] x, int fft) {
        double[] re = new double[fft];
        for (int i = 0; i < x.length; i++) re[i] = x[i];
        Complex[] c = new FastFourierTransformer(DftNormalization.STANDARD).transform(re, TransformType.FORWARD);
        double[] p = new double[fft / 2 + 1];
        for (int k = 0; k < p.length; k++) p[k] = c[k].abs() * c[k].abs();
        return p;
    }

    /** Mean power of the bins from lo to hi Hz (at least the one nearest). */
    private static double band(double[] p, double lo, double hi, int fs, int fft) {
        int a = (int) Math.min(Math.round(lo * fft / fs), p.length - 1);
        int b = (int) Math.max(a, Math.min(Math.round(hi * fft / fs), p.length - 1));
        double s = 0;
        for (int k = a; k <= b; k++) s += p[k];
        return s / (b - a + 1);
    }

    /** 10 log10 of the recordings' mean power over the sweep's, per frequency; 0 with no recording. */
    private float[] response(List<double[]> recs, double[] ref, int fs, int fft, int octaves) {
        float[] out = new float[freqs.length];
        if (recs.isEmpty()) return out;
        double half = octaves > 0 ? Math.pow(2, 0.5 / octaves) : 1;
        for (int i = 0; i < out.length; i++) {
            double lo = freqs[i] / half, hi = freqs[i] * half, r = 0;
            for (double[] rec : recs) r += band(rec, lo, hi, fs, fft) / recs.size();
            out[i] = (float) (10 * Math.log10((r + 1e-20) / (band(ref, lo, hi, fs, fft) + 1e-20)));
        }
        return out;
    }

    private float[] normalize(float[] c, int from, int to) {
        double sum = 0;
        int count = 0;
        for (int i = 0; i < c.length; i++) {
            if (freqs[i] >= from && freqs[i] <= to) {
                sum += c[i];
                count++;
            }
        }
        float offset = count == 0 ? 0 : (float) (sum / count);
        float[] out = new float[c.length];
        for (int i = 0; i < c.length; i++) out[i] = c[i] - offset;
        return out;
    }

    /** A given curve at our frequencies, linear in log frequency, flat past its ends; zeros if none. */
    private float[] interpolate(List<Float> f, List<Float> v) {
        float[] out = new float[freqs.length];
        int m = Math.min(f.size(), v.size());
        for (int i = 0; i < out.length && m > 0; i++) {
            int j = 0;
            while (j < m - 1 && f.get(j + 1) < freqs[i]) j++;
            if (j == m - 1 || freqs[i] <= f.get(j)) {
                out[i] = v.get(freqs[i] <= f.get(0) ? 0 : j);
            } else {
                double t = Math.log(freqs[i] / f.get(j)) / Math.log(f.get(j + 1) / f.get(j));
                out[i] = (float) (v.get(j) + t * (v.get(j + 1) - v.get(j)));
            }
        }
        return out;
    }

    /** The RBJ peaking biquad's magnitude in dB at our frequencies. */
    private float[] peaking(double f0, double q, double gainDb, int fs) {
        double w0 = 2 * Math.PI * f0 / fs, alpha = Math.sin(w0) / (2 * q), a = Math.pow(10, gainDb / 40);
        double b0 = 1 + alpha * a, b1 = -2 * Math.cos(w0), b2 = 1 - alpha * a;
        double a0 = 1 + alpha / a, a1 = b1, a2 = 1 - alpha / a;
        float[] out = new float[freqs.length];
        for (int i = 0; i < out.length; i++) {
            double w = 2 * Math.PI * freqs[i] / fs;
            double num = sq(b0 + b1 * Math.cos(w) + b2 * Math.cos(2 * w)) + sq(b1 * Math.sin(w) + b2 * Math.sin(2 * w));
            double den = sq(a0 + a1 * Math.cos(w) + a2 * Math.cos(2 * w)) + sq(a1 * Math.sin(w) + a2 * Math.sin(2 * w));
            out[i] = (float) (10 * Math.log10(num / den));
        }
        return out;
    }

    private static double sq(double x) {
        return x * x;
    }

    private static float[] plus(float[] a, float[] b) {
        float[] out = new float[a.length];
        for (int i = 0; i < a.length; i++) out[i] = a[i] + b[i];
        return out;
    }
}
