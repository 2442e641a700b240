/*
 * Adds two Integers; a null argument fails on unboxing with NullPointerException.
 */
package com.pingan.pafa.example.calc;

/**
 * The example's calc SAR bean, called by bean-method requests.
 */
public class Calculator {

	public int add(Integer a, Integer b) {
		return a + b;
	}
}
