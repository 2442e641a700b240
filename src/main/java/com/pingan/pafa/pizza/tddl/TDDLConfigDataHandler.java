/*
 * Declares an empty public class with no fields or methods.
 */
package com.pingan.pafa.pizza.tddl;

public class TDDLConfigDataHandler {
}
