/*
 * Loads the hwinfo native library once, when the class is initialized.
 */
package com.sydalor.og.util.hw;

public class HwInfoLibrary {
    static {
        System.loadLibrary("hwinfo");
    }
}
