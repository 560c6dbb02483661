package com.dormerex.device.protocol;

public class InvalidRangeException extends RuntimeException {

    public InvalidRangeException(final int numerator, final int denominator) {
            super(numerator + " > " + denominator + "!");
    }
}
