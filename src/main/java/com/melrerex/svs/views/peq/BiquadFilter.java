/*
 * Computes second-order (biquad) peaking-filter coefficients from sample rate, centre frequency,
 * gain in dB and Q, and evaluates the filter's magnitude response at any frequency. The
 * constructor and each of the four setters store the new value and then recompute all six
 * coefficients. getMagnitudeDb reads those coefficients, and the plot view calls it once per pixel
 * across a frequency sweep.
 */
package com.melrerex.svs.views.peq;

import org.apache.commons.math3.complex.Complex;

public class BiquadFilter {
    double sampleRate;
    double frequency;
    double gain;
    double q;

    double a0, a1, a2, b0, b1, b2;

    public BiquadFilter() {
        this(48000, 100.0, 4.0, 1.0);
    }

    public BiquadFilter(double sampleRate, double frequency, double gain, double q) {
        this.sampleRate = sampleRate;
        this.frequency = frequency;
        this.gain = gain;
        this.q = q;

        computeCoefficients();
    }

    protected void computeCoefficients() {
        final double Fs = sampleRate;
        final double f0 = frequency;
        final double dBgain = gain;
        final double Q = q;

        final double w0 = 2.0 * Math.PI * f0 / Fs;
        // A is the square root of the linear gain. The default 4 dB gives A = 10^(4/40) ≈ 1.26,
        // while 0 dB gives A = 1, which makes every b equal its a and the response flat.
        final double A = Math.pow(10.0, dBgain/40.0);
        final double alpha = Math.sin(w0)/(2.0*Q);

        final double alphaOverA = alpha / A;
        // all coefficients are normalised by the denominator's constant term
        final double norm = alphaOverA + 1.0;

        // Dividing by norm makes a0 exactly 1. The a-values form the denominator and the b-values
        // the numerator in getMagnitudeDb.
        this.a0 = norm / norm;
        this.a1 = Math.cos(w0) * -2.0 / norm;
        this.a2 = (1.0 - alphaOverA) / norm;

        final double alphaTimesA = alpha * A;
        this.b0 = (alphaTimesA + 1.0) / norm;
        this.b1 = -(Math.cos(w0) * 2.0) / norm;
        this.b2 = (1.0 - alphaTimesA) / norm;
    }

    @Override
    protected BiquadFilter clone() {
        BiquadFilter r = new BiquadFilter();

        r.setGain(this.gain);
        r.setFrequency(this.frequency);
        r.setQ(this.q);
        r.setSampleRate(this.sampleRate);

        r.computeCoefficients();

        return r;
    }

    public double getGain() {
        return gain;
    }

    public double getFrequency() {

        return frequency;
    }

    public float getMagnitudeDb(double f) {
        double dt = 1.0 / sampleRate;
        // The frequency is mapped to z through the ratio (2 + s·dt)/(2 − s·dt) with s = 1 + j·2πf.
        // The code then evaluates H(z) = (b0 + b1·z⁻¹ + b2·z⁻²)/(a0 + a1·z⁻¹ + a2·z⁻²) and returns
        // 20·log10|H|.
        Complex z = new Complex(1d, 2.0 * Math.PI * f).multiply(dt);
        z = z.add(2.0).divide(z.multiply(-1).add(2.0));

        Complex Hz = z.pow(-1.0).multiply(b1)
                .add(z.pow(-2.0).multiply(b2))
                .add(b0)
                .divide(z.pow(-1.0).multiply(a1)
                .add(z.pow(-2.0).multiply(a2))
                .add(a0));

        return (float) (20 * Math.log10(Hz.abs()));
    }

    public double getQ() {
        return q;
    }

    public void setGain(double gain) {
        this.gain = gain;
        computeCoefficients();
    }

    public void setFrequency(double frequency) {
        this.frequency = frequency;
        computeCoefficients();
    }

    public void setQ(double q) {
        this.q = q;
        computeCoefficients();
    }

    public void setSampleRate(double sampleRate) {
        this.sampleRate = sampleRate;
        computeCoefficients();
    }
}
