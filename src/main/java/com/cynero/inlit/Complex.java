/*
 * Arithmetic in Cartesian form: multiply expands (a+bi)(c+di) as (ac-bd)+(ad+bc)i, and getIntValue
 * reduces a result to a whole magnitude.
 */
package com.cynero.inlit;

/**
 * Complex number for MicrophoneActivity's FFT; each operation returns a new value.
 */
public class Complex {
	public double real;
	public double imaginary;

	public Complex() {
		this(0);
	}

	public Complex(double real) {
		this(real, 0);
	}

	/**
	 * Private, so code outside this class can build only real values.
	 */
	private Complex(double real, double imaginary) {
		this.real = real;
		this.imaginary = imaginary;
	}

	public Complex sum(Complex c) {
		return new Complex(real + c.real, imaginary + c.imaginary);
	}

	public Complex subtract(Complex c) {
		return new Complex(real - c.real, imaginary - c.imaginary);
	}

	public Complex multiply(Complex c) {
		return new Complex(real * c.real - imaginary * c.imaginary,
				real * c.imaginary + imaginary * c.real);
	}

	/** The magnitude, truncated. */
	public int getIntValue() {
		// Example: 3+4i gives sqrt(25) = 5, and 1+1i gives 1.41, which truncates to 1.
		return (int) Math.sqrt(real * real + imaginary * imaginary);
	}
}
