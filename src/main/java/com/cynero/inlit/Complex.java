package com.cynero.inlit;

/**
 * Complex number for MicrophoneActivity's FFT; each operation returns a new value.
 */
public class Complex {
	public double real;
	public double image;

	public Complex() {
		this(0);
	}

	public Complex(double real) {
		this(real, 0);
	}

	private Complex(double real, double image) {
		this.real = real;
		this.image = image;
	}

	public Complex sum(Complex c) {
		return new Complex(real + c.real, image + c.image);
	}

	public Complex cut(Complex c) {
		return new Complex(real - c.real, image - c.image);
	}

	public Complex cc(Complex c) {
		return new Complex(real * c.real - image * c.image, real * c.image + image * c.real);
	}

	/** The magnitude, truncated. */
	public int getIntValue() {
		return (int) Math.sqrt(real * real + image * image);
	}
}
