/*
 * A plain holder with public mutable fields, passed from the device list to LibDspreadReader and
 * back out as the result.
 */
package com.dspread;

/**
 * A QPOS reader: its name (the serial number) and its Bluetooth address.
 */
public class DspreadDevicePair {
    public String name;
    public String addr;

    public DspreadDevicePair(String name, String addr) {
        this.name = name;
        this.addr = addr;
    }
}
