// Stand-in for the Gprinter SDK's Bluetooth port. The printer is a device and is not rebuilt: the
// bytes it would receive go to a file named after its MAC address, in the folder that the system
// property legend.printer.dir names (target/printer by default).
package com.gprinter.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

public class BluetoothPort extends PortManager {

    private final String macAddress;
    private OutputStream output;

    public BluetoothPort(String macAddress) {
        this.macAddress = macAddress;
    }

    @Override
    public boolean openPort() {
        File dir = new File(System.getProperty("legend.printer.dir", "target/printer"));
        File file = new File(dir, macAddress.replace(':', '-') + ".prn");
        try {
            file.getParentFile().mkdirs();
            output = new FileOutputStream(file);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public boolean closePort() {
        if (output == null) {
            return false;
        }
        try {
            output.close();
            output = null;
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void writeDataImmediately(Vector<Byte> data, int offset, int length) throws IOException {
        if (output == null) {
            throw new IOException("port " + macAddress + " is not open");
        }
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = data.get(offset + i);
        }
        output.write(bytes);
        output.flush();
    }
}
