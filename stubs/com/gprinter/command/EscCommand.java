// Stand-in for the Gprinter SDK, which no registry here serves: builds ESC/POS command bytes for
// the members LegendPrinter calls. Text is encoded as GBK, the code page of Chinese receipt
// printers.
package com.gprinter.command;

import java.nio.charset.Charset;
import java.util.Vector;

public class EscCommand {

    private static final byte ESC = 0x1B;
    private static final byte GS = 0x1D;
    private static final byte HT = 0x09;
    private static final Charset GBK = Charset.forName("GBK");

    public enum JUSTIFICATION {
        LEFT(0), CENTER(1), RIGHT(2);

        private final byte value;

        JUSTIFICATION(int value) {
            this.value = (byte) value;
        }
    }

    public enum WIDTH_ZOOM {
        MUL_1(0x00), MUL_2(0x10);

        private final byte value;

        WIDTH_ZOOM(int value) {
            this.value = (byte) value;
        }
    }

    public enum HEIGHT_ZOOM {
        MUL_1(0x00), MUL_2(0x01);

        private final byte value;

        HEIGHT_ZOOM(int value) {
            this.value = (byte) value;
        }
    }

    public enum HRI_POSITION {
        NO_PRINT(0);

        private final byte value;

        HRI_POSITION(int value) {
            this.value = (byte) value;
        }
    }

    private final Vector<Byte> command = new Vector<>();

    private void add(int... values) {
        for (int value : values) {
            command.add((byte) value);
        }
    }

    private void add(byte[] bytes) {
        for (byte b : bytes) {
            command.add(b);
        }
    }

    /** ESC @ */
    public void addInitializePrinter() {
        add(ESC, '@');
    }

    /** ESC 3 n: line spacing of n dots. */
    public void addSetLineSpacing(byte n) {
        add(ESC, '3', n);
    }

    /** ESC d n: prints the buffer and feeds n lines. */
    public void addPrintAndFeedLines(byte n) {
        add(ESC, 'd', n);
    }

    /** ESC a n */
    public void addSelectJustification(JUSTIFICATION justification) {
        add(ESC, 'a', justification.value);
    }

    /** GS ! n: width multiple in the high nibble, height multiple in the low one. */
    public void addSetCharcterSize(WIDTH_ZOOM width, HEIGHT_ZOOM height) {
        add(GS, '!', width.value | height.value);
    }

    public void addText(String text) {
        add(text.getBytes(GBK));
    }

    /** GS H n */
    public void addSelectPrintingPositionForHRICharacters(HRI_POSITION position) {
        add(GS, 'H', position.value);
    }

    /** GS h n */
    public void addSetBarcodeHeight(byte height) {
        add(GS, 'h', height);
    }

    /** GS w n */
    public void addSetBarcodeWidth(byte width) {
        add(GS, 'w', width);
    }

    /** GS k 65 n d1..dn: UPC-A; the printer adds the check digit to 11 data digits. */
    public void addUPCA(String content) {
        byte[] digits = content.getBytes(GBK);
        add(GS, 'k', 65, digits.length);
        add(digits);
    }

    /** HT: moves to the next tab stop. */
    public void addHorTab() {
        add(HT);
    }

    public Vector<Byte> getCommand() {
        return command;
    }
}
