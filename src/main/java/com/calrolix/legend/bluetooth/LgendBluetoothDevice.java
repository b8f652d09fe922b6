package com.calrolix.legend.bluetooth;

/**
 * A Bluetooth device as the page sees it: fastjson turns it into {"name", "address", "bond"}.
 */
public class LgendBluetoothDevice {

    private final String name;

    private final String address;

    private int bond;

    public LgendBluetoothDevice(String name, String address) {
        this.name = name;
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public int getBond() {
        return bond;
    }

    public void setBond(int bond) {
        this.bond = bond;
    }
}
