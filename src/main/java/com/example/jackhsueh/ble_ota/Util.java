package com.example.jackhsueh.ble_ota;

public class Util {

    // Expands a 16-bit short UUID to the full Bluetooth base UUID form
    static final String getUUID(String uuid) {

        StringBuffer s = new StringBuffer();
        // Expects four hex digits. For example, "FF01" becomes
        // "0000FF01-0000-1000-8000-00805f9b34fb".
        s.append("0000").append(uuid).append("-0000-1000-8000-00805f9b34fb");

        return s.toString();
    }

    /**
     * Keeps the low 8 bits, so (short) -1 becomes 255.
     */
    public final static short getUint8(short s) {
        return (short) (s & 0xFF);
    }
}
