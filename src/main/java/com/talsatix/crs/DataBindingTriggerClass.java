/*
 * Declares an empty class with no fields or methods.
 */
package com.talsatix.crs;

public class DataBindingTriggerClass {
}
