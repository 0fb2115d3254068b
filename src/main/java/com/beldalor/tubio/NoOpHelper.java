package com.beldalor.tubio;

/**
 * noOp has an empty body, so calling it has no effect.
 */
public abstract class NoOpHelper {
    public static void noOp() {
    }
}
