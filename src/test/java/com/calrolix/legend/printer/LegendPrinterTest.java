package com.calrolix.legend.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.alibaba.fastjson.JSONObject;
import com.calrolix.legend.UniHost;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LegendPrinterTest {

    private static final String MAC = "DC:0D:30:12:34:56";
    private static final Charset GBK = Charset.forName("GBK");
    /** GS k 65 11, then the order number's last 11 digits: the UPC-A barcode. */
    private static final String UPC_A = "\u001Dk\u0041\u000B20261218001";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private LegendPrinter printer;
    private BluetoothDevice device;
    private JSONObject receipt;

    @Before
    public void setUp() throws Exception {
        System.setProperty("legend.printer.dir", folder.getRoot().getPath());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        printer = UniHost.module("LegendPrinter", activity);
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        try (InputStream in = getClass().getResourceAsStream("/sample-receipt.json")) {
            receipt = JSONObject.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private File printerFile() {
        return new File(folder.getRoot(), MAC.replace(':', '-') + ".prn");
    }

    /** Connects the bonded printer, runs the print and returns what reached the printer. */
    private byte[] print(String method, JSONObject json) throws Exception {
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        assertTrue(printer.openPort(MAC));
        boolean printed = (Boolean) LegendPrinter.class.getMethod(method, String.class).invoke(printer, json.toJSONString());
        assertTrue(printed);
        assertTrue(printer.closePort());
        return Files.readAllBytes(printerFile().toPath());
    }

    @Test
    public void openPortConnectsABondedPrinterAndClosePortClosesIt() {
        assertTrue("nothing opened yet", printer.closePort());
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        assertTrue(printer.openPort(MAC));
        assertTrue(printerFile().exists());
        assertTrue(printer.closePort());
    }

    @Test
    public void openPortPairsAnUnbondedPrinterFirst() {
        shadowOf(device).setCreatedBond(true);
        assertFalse(printer.openPort(MAC));
        assertEquals("pairing started", BluetoothDevice.BOND_BONDED, device.getBondState());
        assertFalse(printerFile().exists());
    }

    @Test
    public void print58SalesReceipt() throws Exception {
        String text = new String(print("print58Datas", receipt), GBK);
        assertTrue(text.startsWith("\u001B@"));
        assertTrue(text.contains(UPC_A));
        assertTrue(text.contains("\u001D!\u0011销售单据\n\u001D!\u0000"));
        assertTrue(text.contains("订单编号：NO20261218001\n"));
        assertTrue(text.contains("----------- 客户信息 -----------\n\u001Ba\u0000会员名称：张三\n"));
        assertTrue(text.contains("商品名称/规格\t单价  数量  小计\n"));
        assertTrue(text.contains("矿泉水/550ml\n"));
        assertTrue(text.contains("2.00   3   6.00\n"));
        assertTrue(text.contains("实收金额：11.00元\n"));
        assertTrue(text.contains("店铺名称：绿源便利店\n"));
    }

    @Test
    public void print58RecoveryReceipt() throws Exception {
        String text = new String(print("print58RecoveryDatas", receipt), GBK);
        assertTrue(text.contains(UPC_A));
        assertTrue(text.contains("废弃物回收单据\n"));
        assertTrue(text.contains("----------- 回收信息 -----------\n"));
        assertTrue(text.contains("回收重量：3.5公斤\n兑换积分：35\n"));
        assertTrue(text.contains("联系方式：0571-88886666\n"));
        assertFalse(text.contains("商品信息"));
    }

    @Test
    public void print80SalesReceiptAlignsGoodsUnderTheHeader() throws Exception {
        String text = new String(print("print80Datas", receipt), GBK);
        assertTrue(text.contains(UPC_A));
        assertTrue(text.contains("------------------- 商品信息 -------------------\n"));
        assertTrue(text.contains("商品名称/规格\t\t单价\t数量\t小计\n"));
        assertTrue(text.contains("面包/100g\n\t\t\t5.50\t1\t 5.50\n"));
        assertTrue(text.contains("合计金额：11.50元\n"));
    }

    @Test
    public void print80RecoveryReceipt() throws Exception {
        String text = new String(print("print80RecoveryDatas", receipt), GBK);
        assertTrue(text.contains(UPC_A));
        assertTrue(text.contains("------------------- 回收信息 -------------------\n"));
        assertTrue(text.contains("回收重量：3.5公斤\n"));
        assertTrue(text.contains("------------------- 客户信息 -------------------\n"));
    }

    @Test
    public void customerBlockNeedsBothNameAndPhone() throws Exception {
        receipt.remove("phonenumber");
        String text = new String(print("print58Datas", receipt), GBK);
        assertFalse(text.contains("客户信息"));
        assertFalse(text.contains("会员名称"));
        assertTrue(text.contains("积 分：120\n"));
    }

    @Test
    public void printFailsWithoutAPortAndOnAShortOrderNumber() {
        assertFalse(printer.print58Datas(receipt.toJSONString()));
        receipt.put("ordernumber", "1234567890");
        try {
            printer.print80RecoveryDatas(receipt.toJSONString());
            fail("an order number shorter than 11 characters throws");
        } catch (StringIndexOutOfBoundsException expected) {
            // the barcode takes the last 11 characters
        }
    }
}
