/*
 * Lists the units a Duration counts, from minutes up to months.
 */
package com.dormerex.util;

public enum TimeUnit {
    MINUTES, HOURS, DAYS, WEEKS, MONTHS
}
