/*
 * Computes the transform recursively. The input is split into its even-index and odd-index
 * samples, each half is transformed, and the two results are combined with twiddle factors into a
 * new array of the same length. The input array is not modified.
 */
package com.kk.union.media;

/**
 * Radix-2 fast Fourier transform; the input length is a power of two.
 */
public class FFT {

    public static Complex[] transform(Complex[] x) {
        int n = x.length;
        if (n == 1) {
            return new Complex[]{x[0]};
        }
        // One scratch array serves both halves. Reusing it for the odd samples is harmless because
        // every call, including the base case, returns a fresh array rather than keeping its
        // argument.
        Complex[] half = new Complex[n / 2];
        for (int k = 0; k < n / 2; k++) {
            half[k] = x[2 * k];
        }
        Complex[] even = transform(half);
        for (int k = 0; k < n / 2; k++) {
            half[k] = x[2 * k + 1];
        }
        Complex[] odd = transform(half);

        Complex[] y = new Complex[n];
        for (int k = 0; k < n / 2; k++) {
            // The twiddle factor is e^(-2πik/n). For n = 4 and k = 1 the angle is -π/2, giving (0,
            // -1), so wk = -i·odd[1].
            double angle = -2 * Math.PI * k / n;
            Complex wk = new Complex(Math.cos(angle), Math.sin(angle)).times(odd[k]);
            y[k] = even[k].plus(wk);
            // Butterfly step: y[k] = E + W·O and y[k + n/2] = E - W·O, which fills both halves of
            // the output from one twiddle product.
            y[k + n / 2] = even[k].minus(wk);
        }
        return y;
    }
}
