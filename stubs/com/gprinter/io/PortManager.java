// Stand-in for the Gprinter SDK, which no registry here serves: a connection to a printer.
package com.gprinter.io;

import java.io.IOException;
import java.util.Vector;

public abstract class PortManager {

    /** Returns whether the port opened. */
    public abstract boolean openPort();

    /** Returns whether the port closed. */
    public abstract boolean closePort();

    /** Sends length bytes of data, from offset on, to the printer; throws when the port is not open. */
    public abstract void writeDataImmediately(Vector<Byte> data, int offset, int length) throws IOException;
}
