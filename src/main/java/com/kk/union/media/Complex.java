/*
 * Holds a complex value whose two parts are final. plus, minus and times each return a new object
 * and never change their operands; they are package-private, so only code in this package, such as
 * FFT, can use them.
 */
package com.kk.union.media;

/**
 * A complex number of the recorder's spectrum.
 */
public class Complex {
    private final double real;
    private final double imag;

    public Complex(double real, double imag) {
        this.real = real;
        this.imag = imag;
    }

    public double getReal() {
        return real;
    }

    public double getImag() {
        return imag;
    }

    Complex plus(Complex b) {
        return new Complex(real + b.real, imag + b.imag);
    }

    Complex minus(Complex b) {
        return new Complex(real - b.real, imag - b.imag);
    }

    Complex times(Complex b) {
        // (a+bi)(c+di) = (ac-bd) + (ad+bc)i; for example, (1+2i)(3+4i) = -5+10i.
        return new Complex(real * b.real - imag * b.imag, real * b.imag + imag * b.real);
    }
}
