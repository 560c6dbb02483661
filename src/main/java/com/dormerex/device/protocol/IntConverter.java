/*
 * Defines a single operation that maps one int value to another.
 */
package com.dormerex.device.protocol;

public interface IntConverter {
	public int transform(int value);
}
