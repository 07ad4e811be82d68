/*
 * Queries processor details through static native methods and prints them when run as a program.
 * The native methods can only be bound because initializing this class first initializes its
 * superclass HwInfoLibrary, whose static block loads the native library.
 */
package com.sydalor.og.util.hw;

public class CPUInfo extends HwInfoLibrary {
    public static native int getCPUSpeed();

    public static native boolean isSupportedCPUId();

    public static native String getCPUType();

    public static native int getCpuFamily();

    public static native int getCpuModal();

    public static native int getCPUStepping();

    public static void main(String[] args) {
        // The clock figure is printed labeled as MHz, and the CPUID check becomes Supported or
        // NotSupported.
        boolean isSupportCPUId = isSupportedCPUId();
        int speed = 0;

        speed = getCPUSpeed();

        String cpuIDStr = "";
        if (isSupportCPUId)
            cpuIDStr = "Supported";
        else
            cpuIDStr = "NotSupported";

        System.out.println("CPU clock : " + speed + " [MHz]");
        System.out.println("CPUID instruction : " + cpuIDStr);
        System.out.println("CPUType : " + getCPUType());
        System.out.println("CPUFamily : " + getCpuFamily());
        System.out.println("CPUModel : " + getCpuModal());
        System.out.println("CPUStepping : " + getCPUStepping());
    }
}
