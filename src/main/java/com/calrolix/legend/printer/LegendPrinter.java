/*
 * Connects to a paired Bluetooth receipt printer and prints sales or recycling receipts, exposed
 * to uni-app JavaScript as methods that run off the UI thread. openPort stores the connection in
 * the shared portManager field, and every print method writes through that field, so a port must
 * be opened before printing; closePort releases it. Each print method parses a JSON string with
 * fastjson and appends a fixed sequence of ESC/POS commands to a fresh EscCommand: initialise,
 * title, barcode, member details, the item or recycling section, the store details and a closing
 * message. It then sends all the collected bytes in a single write. The 58 and 80 variants differ
 * only in the length of the separator lines and, for sales, in how the item columns are laid out.
 */
package com.calrolix.legend.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gprinter.command.EscCommand;
import com.gprinter.command.EscCommand.HEIGHT_ZOOM;
import com.gprinter.command.EscCommand.HRI_POSITION;
import com.gprinter.command.EscCommand.JUSTIFICATION;
import com.gprinter.command.EscCommand.WIDTH_ZOOM;
import com.gprinter.io.BluetoothPort;
import com.gprinter.io.PortManager;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.Vector;

public class LegendPrinter extends UniModule {

    /**
     * The one printer connection shared by all methods. It is null until the first bonded openPort
     * call, and openPort replaces it on each later call.
     */
    private PortManager portManager;    //连接打印机管理对象

    /**
     * Looks the device up by MAC address through the default adapter. If the device is already
     * bonded, it closes any previous port, opens a new BluetoothPort and returns the result of
     * that open. If not, it only starts pairing and returns false, so the caller must call again
     * once pairing has finished.
     */
    @UniJSMethod(uiThread = false)
    public boolean openPort(String deviceMAC) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice remoteDevice = adapter.getRemoteDevice(deviceMAC);

        if (remoteDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
            // The old port is closed before the field is overwritten; otherwise the earlier
            // connection would stay open with no reference left to close it.
            if (portManager != null) {
                portManager.closePort();
            }
            portManager = new BluetoothPort(deviceMAC);
            return portManager.openPort();
        } else {
            // createBond is asynchronous and only starts pairing, so this call always reports
            // false even when pairing later succeeds.
            remoteDevice.createBond();
            return false;
        }
    }

    /**
     * Returns true when no port was ever opened, so callers can call this unconditionally. The
     * field keeps pointing at the closed port afterwards.
     */
    @UniJSMethod(uiThread = false)
    public boolean closePort() {
        if (portManager != null) {
            return portManager.closePort();
        }
        return true;
    }

    /**
     * Prints a sales receipt sized for narrow paper from a JSON object with store, order, member,
     * settlement fields and a billdetail array. It returns false only when the final write throws.
     * Exceptions raised while the command is built lie outside the try and reach the caller
     * instead, such as a short order number or a missing billdetail.
     */
    @UniJSMethod(uiThread = false)
    public boolean print58Datas(String printerJson) {
        JSONObject billData = JSONObject.parseObject(printerJson);

        EscCommand esc = new EscCommand();
        esc.addInitializePrinter();                                     //初始化打印机

        // getString yields null for absent keys. Fields that are not checked below are
        // concatenated as the text "null" on the receipt.
        String storename = billData.getString("storename");
        String storephonenumber = billData.getString("storephonenumber");
        String storeaddress = billData.getString("storeaddress");
        String createtime = billData.getString("createtime");
        String ordernumber = billData.getString("ordernumber");
        String membername = billData.getString("membername");
        String phonenumber = billData.getString("phonenumber");
        String totalScore = billData.getString("totalscore");
        // Must be present, because the item loop calls size() on it without a null check.
        JSONArray billdetail = billData.getJSONArray("billdetail");
        String totalmoney = billData.getString("totalmoney");
        String discountmoney = billData.getString("discountmoney");
        String collectmoney = billData.getString("collectmoney");
        String setmethod = billData.getString("setmethod");
        String remarks = billData.getString("remarks");

        // Spacing set once here stays in effect for every later line, because nothing resets it
        // before the end of the receipt.
        esc.addSetLineSpacing((byte) 60);                               //设置行间距
        // Two blank feed lines give a top margin before the title.
        esc.addPrintAndFeedLines((byte) 2);                                   //添加打印并走纸命令

        //Table header
        esc.addSelectJustification(JUSTIFICATION.CENTER);               //居中对齐
        // Double width and height applies only to the title. The next size command returns to
        // normal, otherwise every later line would print enlarged.
        esc.addSetCharcterSize(WIDTH_ZOOM.MUL_2, HEIGHT_ZOOM.MUL_2);    //设置倍宽倍高
        esc.addText("销售单据\n");
        esc.addSetCharcterSize(WIDTH_ZOOM.MUL_1, HEIGHT_ZOOM.MUL_1);    //取消倍高倍宽
        esc.addPrintAndFeedLines((byte) 1);                                   //添加打印并走纸命令

        //设置条形码
        esc.addSelectPrintingPositionForHRICharacters(HRI_POSITION.NO_PRINT);
        // Barcode height and module width are raw byte arguments and stay in effect for the single
        // barcode below.
        esc.addSetBarcodeHeight((byte) 70);
        esc.addSetBarcodeWidth((byte) 4);
        // UPC-A takes 11 data digits, so only the last 11 characters of the order number are
        // encoded. For example, "A0012345678901" has length 14, giving substring(3, 14) =
        // "12345678901". An order number shorter than 11 characters throws
        // StringIndexOutOfBoundsException here, and the encoded part must be digits. Readable text
        // under the bars is off because the full number is printed as text just below.
        esc.addUPCA(ordernumber.substring(ordernumber.length() - 11, ordernumber.length()));
        esc.addPrintAndFeedLines((byte) 1);                                   //添加打印并走纸命令

        //time
        esc.addSelectJustification(JUSTIFICATION.LEFT);
        esc.addText("开单时间：" + createtime + "\n");
        esc.addText("订单编号：" + ordernumber + "\n");

        // The customer block appears only when both the name and the phone number are non-empty.
        // If either is missing, the whole block is skipped.
        if (membername != null && membername.length() > 0 &&
                phonenumber != null && phonenumber.length() > 0) {
            esc.addSelectJustification(JUSTIFICATION.CENTER);
            esc.addText("----------- 客户信息 -----------\n");
            esc.addSelectJustification(JUSTIFICATION.LEFT);
            esc.addText("会员名称：" + membername + "\n");
            esc.addText("手机号码：" + phonenumber + "\n");
        }
        // The score line is independent of the member block and can print without it. Either way
        // it is left-aligned, from the LEFT set before the time line or the one inside the block.
        if (totalScore != null && totalScore.length() > 0) {
            esc.addText("积 分：" + totalScore + "\n");
        }

        //商品
        esc.addSelectJustification(JUSTIFICATION.CENTER);
        esc.addText("----------- 商品信息 -----------\n");
        esc.addSelectJustification(JUSTIFICATION.LEFT);
        // Header row: one tab after the name title, then price, quantity and subtotal titles
        // separated by spaces.
        esc.addText("商品名称/规格");
        esc.addHorTab();
        esc.addText("单价  ");
        esc.addText("数量  ");
        esc.addText("小计\n");

        // Each item takes two printed lines: its name on its own line, then price, quantity and
        // subtotal. An empty array prints only the header row.
        for (int i = 0; i < billdetail.size(); i++) {
            String commodityname = billdetail.getJSONObject(i).getString("commodityname");
            String commodityprice = billdetail.getJSONObject(i).getString("commodityprice");
            String commoditynum = billdetail.getJSONObject(i).getString("commoditynum");
            String commoditytotal = billdetail.getJSONObject(i).getString("commoditytotal");

            // Justification must be reset to LEFT every iteration, because the previous item ended
            // with RIGHT. Without this, every name after the first would be right-aligned.
            esc.addSelectJustification(JUSTIFICATION.LEFT);
            esc.addText(commodityname + "\n");
            // Price, quantity and subtotal are padded with three spaces and pushed to the right
            // edge as one line.
            esc.addSelectJustification(JUSTIFICATION.RIGHT);
            esc.addText(commodityprice + "   ");
            esc.addText(commoditynum + "   ");
            esc.addText(commoditytotal + "\n");
        }

        //结算
        esc.addSelectJustification(JUSTIFICATION.CENTER);
        esc.addText("----------- 结账信息 -----------\n");
        esc.addSelectJustification(JUSTIFICATION.LEFT);
        esc.addText("合计金额：" + totalmoney + "元\n");
        esc.addText("优惠金额：" + discountmoney + "元\n");
        esc.addText("实收金额：" + collectmoney + "元\n");
        esc.addText("结算方式：" + setmethod + "\n");
        // Remarks are printed unconditionally, so a missing value shows as "null" rather than
        // being skipped.
        esc.addText("备 注：" + remarks + "\n");

        //门店
        esc.addSelectJustification(JUSTIFICATION.CENTER);
        esc.addText("----------- 店铺信息 -----------\n");
        esc.addSelectJustification(JUSTIFICATION.LEFT);
        esc.addText("店铺名称：" + storename + "\n");
        esc.addText("联系方式：" + storephonenumber + "\n");
        esc.addText("店铺地址：" + storeaddress + "\n");

        esc.addPrintAndFeedLines((byte) 1);
        esc.addSelectJustification(JUSTIFICATION.CENTER);
        esc.addText("谢谢惠顾\n");
        esc.addText("欢迎下次光临\n");

        // Four trailing feed lines advance the paper past the last text line after it prints.
        esc.addPrintAndFeedLines((byte) 4);                                   //添加打印并走纸命令

        // getCommand returns all the bytes appended since the EscCommand was created, and the
        // whole range from 0 to size is sent in one immediate write.
        Vector<Byte> datas = esc.getCommand();
        try {
            // If openPort has never succeeded, portManager is null. The resulting
            // NullPointerException is caught below and reported as false.
            portManager.writeDataImmediately(datas, 0, datas.size());
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Prints a recycling receipt for narrow paper. It has the same title, barcode, member and
     * store sections as the sales receipt, but the items and settlement are replaced by recycled
     * weight, points earned and remarks, so no billdetail array is needed. The same order-number
     * length rule applies, and so does the split between exceptions thrown while building and a
     * false result from the write.
     */
    @UniJSMethod(uiThread = false)
    public boolean print58RecoveryDatas(String printerJson) {
        JSONObject recoveryData = JSONObject.parseObject(printerJson);

        EscCommand esc = new EscCommand();
        esc.addInitializePrinter();                                     //初始化打印机

        String storename = recoveryData.getString("storename");
        String storephonenumber = recoveryData.getString("storephonenumber");
        String storeaddress = recoveryData.getString("storeaddress");
        String createtime = recoveryData.getString("createtime");
        String ordernumber = recoveryData.getString("ordernumber");
        String membername = recoveryData.getString("membername");
        String phonenumber = recoveryData.getString("phonenumber");
        String totalscore = recoveryData.getString("totalscore");
        // The weight is printed as given, followed by a kilogram unit, with no parsing or
        // formatting.
        String reweight = recoveryData.getString("reweight");
        String exchangescore = recoveryData.getString("exchangescore");
        String remarks = recoveryData.getString("remarks");

        esc.addSetLineSpacing((byte) 60);                               //设置行间距
        esc.addPrintAndFeedLines((byte) 2);                                   //添加打印并走纸命令

        //Table header
        esc.addSelectJustification(JUSTIFICATION.CENTER);
        esc.addSetCharcterSize(WIDTH_ZOOM.MUL_2, HEIGHT_ZOOM.MUL_2);    //设置倍宽倍高
        esc.addText("废弃物回收单据\n");
        esc.addSetCharcterSize(WIDTH_ZOOM.MUL_1, HEIGHT_ZOOM.MUL_1);    //取消倍高倍宽
        esc.addPrintAndFeedLines((byte) 1);                                   //添加打印并走纸命令

        //设置条形码
        esc.addSelectPrintingPositionForHRICharacters(HRI_POSITION.NO_PRINT);
        esc.addSetBarcodeHeight((byte) 70);
        esc.addSetBarcodeWidth((byte) 4);
        // Encodes the last 11 characters of the order number as UPC-A, exactly as in the sales
        // receipt; shorter order numbers throw before anything is sent.
        esc.addUPCA(ordernumber.substring(ordernumber.length() - 11, ordernumber.length()));
        esc.addPrintAndFeedLines((byte) 1);                                   //添加打印并走纸命令

        //time
        esc.addSelectJustification(JUSTIFICATION.LEFT);
        esc.addText("开单时间：" + createtime + "\n");
        esc.addText("订单编号：" + ordernumber + "\n");

        if (membername != null && membername.length() > 0 &&
                phonenumber != null && phonenumber.length() > 0) {
            esc.addSelectJustification(JUSTIFICATION.CENTER);
            esc.addText("----------- 客户信息 -----------\n");
            esc.addSelectJustification(JUSTIFICATION.LEFT);
            esc.addText("会员名称：" + membername + "\n");
            esc.addText("手机号码：" + phonenumber + "\n");
        }
        // The score line does not depend on the member block, as in the sales receipt.
        if (totalscore != null && totalscore.length() > 0) {
            esc.addText("积 分：" + totalscore + "\n");
        }

        //回收
        esc.addSelectJustification(JUSTIFICATION.CENTER);
        esc.addText("----------- 回收信息 -----------\n");
        esc.addSelectJustification(JUSTIFICATION.LEFT);
        esc.addText("回收重量：" + reweight + "公斤\n");
        esc.addText("兑换积分：" + exchangescore + "\n");
        // Like the other fields, remarks appear as "null" when the key is absent.
        esc.addText("备 注：" + remarks + "\n");

        //门店
        esc.addSelectJustification(JUSTIFICATION.CENTER);
        esc.addText("----------- 店铺信息 -----------\n");
        esc.addSelectJustification(JUSTIFICATION.LEFT);
        esc.addText("店铺名称：" + storename + "\n");
        esc.addText("联系方式：" + storephonenumber + "\n");
        esc.addText("店铺地址：" + storeaddress + "\n");

        esc.addPrintAndFeedLines((byte) 1);
        esc.addSelectJustification(JUSTIFICATION.CENTER);
        esc.addText("谢谢惠顾\n");
        esc.addText("欢迎下次光临\n");

        esc.addPrintAndFeedLines((byte) 4);                                   //添加打印并走纸命令

        Vector<Byte> datas = esc.getCommand();
        try {
            // A null or failing port is reported as false through the catch.
            portManager.writeDataImmediately(datas, 0, datas.size());
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Prints the sales receipt for wider paper. It differs from print58Datas only in the longer
     * separator lines and in using tab stops rather than spaces and right justification to place
     * the item columns.
     */
    @UniJSMethod(uiThread = false)
    public boolean print80Datas(String printerJson) {
        JSONObject billData = JSONObject.parseObject(printerJson);

        EscCommand esc = new EscCommand();
        esc.addInitializePrinter();                                     //初始化打印机

        String storename = billData.getString("storename");
        String storephonenumber = billData.getString("storephonenumber");
        String storeaddress = billData.getString("storeaddress");
        String createtime = billData.getString("createtime");
        String ordernumber = billData.getString("ordernumber");
        String membername = billData.getString("membername");
        String phonenumber = billData.getString("phonenumber");
        String totalScore = billData.getString("totalscore");
        JSONArray billdetail = billData.getJSONArray("billdetail");
        String totalmoney = billData.getString("totalmoney");
        String discountmoney = billData.getString("discountmoney");
        String collectmoney = billData.getString("collectmoney");
        String setmethod = billData.getString("setmethod");
        String remarks = billData.getString("remarks");

        esc.addSetLineSpacing((byte) 60);                               //设置行间距
        esc.addPrintAndFeedLines((byte) 2);                                   //添加打印并走纸命令

        //Table header
        esc.addSelectJustification(JUSTIFICATION.CENTER);               //居中对齐
        esc.addSetCharcterSize(WIDTH_ZOOM.MUL_2, HEIGHT_ZOOM.MUL_2);    //设置倍宽倍高
        esc.addText("销售单据\n");
        esc.addSetCharcterSize(WIDTH_ZOOM.MUL_1, HEIGHT_ZOOM.MUL_1);    //取消倍高倍宽
        esc.addPrintAndFeedLines((byte) 1);                                   //添加打印并走纸命令

        //设置条形码
        esc.addSelectPrintingPositionForHRICharacters(HRI_POSITION.NO_PRINT);
        esc.addSetBarcodeHeight((byte) 70);
        esc.addSetBarcodeWidth((byte) 4);
        // Same 11-character UPC-A slice as the narrow layout; the order number needs at least 11
        // characters.
        esc.addUPCA(ordernumber.substring(ordernumber.length() - 11, ordernumber.length()));
        esc.addPrintAndFeedLines((byte) 1);                                   //添加打印并走纸命令

        //time
        esc.addSelectJustification(JUSTIFICATION.LEFT);
        esc.addText("开单时间：" + createtime + "\n");
        esc.addText("订单编号：" + ordernumber + "\n");

        if (membername != null && membername.length() > 0 &&
                phonenumber != null && phonenumber.length() > 0) {
            esc.addSelectJustification(JUSTIFICATION.CENTER);
            esc.addText("------------------- 客户信息 -------------------\n");
            esc.addSelectJustification(JUSTIFICATION.LEFT);
            esc.addText("会员名称：" + membername + "\n");
            esc.addText("手机号码：" + phonenumber + "\n");
        }
        if (totalScore != null && totalScore.length() > 0) {
            esc.addText("积 分：" + totalScore + "\n");
        }

        //商品
        esc.addSelectJustification(JUSTIFICATION.CENTER);
        esc.addText("------------------- 商品信息 -------------------\n");
        esc.addSelectJustification(JUSTIFICATION.LEFT);
        // Column positions come from the printer's tab stops: two tabs after the name title, then
        // one tab between price, quantity and subtotal. The item rows below rely on the same
        // stops, so changing tab counts in one place without the other moves the columns apart.
        esc.addText("商品名称/规格");
        esc.addHorTab();
        esc.addHorTab();
        esc.addText("单价");
        esc.addHorTab();
        esc.addText("数量");
        esc.addHorTab();
        esc.addText("小计\n");

        for (int i = 0; i < billdetail.size(); i++) {
            String commodityname = billdetail.getJSONObject(i).getString("commodityname");
            String commodityprice = billdetail.getJSONObject(i).getString("commodityprice");
            String commoditynum = billdetail.getJSONObject(i).getString("commoditynum");
            String commoditytotal = billdetail.getJSONObject(i).getString("commoditytotal");

            // This layout never switches to RIGHT, so LEFT is already active here; the call keeps
            // each row's state explicit.
            esc.addSelectJustification(JUSTIFICATION.LEFT);
            esc.addText(commodityname + "\n");
            // The row starts on a fresh line after the name, and three tabs move the price to its
            // column before further tabs separate quantity and subtotal.
            esc.addHorTab();
            esc.addHorTab();
            esc.addHorTab();
            esc.addText(commodityprice);
            esc.addHorTab();
            esc.addText(commoditynum);
            esc.addHorTab();
            // A single space precedes the subtotal after the last tab.
            esc.addText(" " + commoditytotal + "\n");
        }

        //结算
        esc.addSelectJustification(JUSTIFICATION.CENTER);
        esc.addText("------------------- 结账信息 -------------------\n");
        esc.addSelectJustification(JUSTIFICATION.LEFT);
        esc.addText("合计金额：" + totalmoney + "元\n");
        esc.addText("优惠金额：" + discountmoney + "元\n");
        esc.addText("实收金额：" + collectmoney + "元\n");
        esc.addText("结算方式：" + setmethod + "\n");
        esc.addText("备 注：" + remarks + "\n");

        //门店
        esc.addSelectJustification(JUSTIFICATION.CENTER);
        esc.addText("------------------- 店铺信息 -------------------\n");
        esc.addSelectJustification(JUSTIFICATION.LEFT);
        esc.addText("店铺名称：" + storename + "\n");
        esc.addText("联系方式：" + storephonenumber + "\n");
        esc.addText("店铺地址：" + storeaddress + "\n");

        esc.addPrintAndFeedLines((byte) 1);
        esc.addSelectJustification(JUSTIFICATION.CENTER);
        esc.addText("谢谢惠顾\n");
        esc.addText("欢迎下次光临\n");

        esc.addPrintAndFeedLines((byte) 4);                                   //添加打印并走纸命令

        Vector<Byte> datas = esc.getCommand();
        try {
            // Any exception from the write, including a null port, is turned into a false return.
            portManager.writeDataImmediately(datas, 0, datas.size());
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Prints the recycling receipt for wider paper. It is identical to print58RecoveryDatas except
     * for the longer separator lines, and it has the same order-number length requirement and the
     * same return rules.
     */
    @UniJSMethod(uiThread = false)
    public boolean print80RecoveryDatas(String printerJson) {
        JSONObject recoveryData = JSONObject.parseObject(printerJson);

        EscCommand esc = new EscCommand();
        esc.addInitializePrinter();                                     //初始化打印机

        String storename = recoveryData.getString("storename");
        String storephonenumber = recoveryData.getString("storephonenumber");
        String storeaddress = recoveryData.getString("storeaddress");
        String createtime = recoveryData.getString("createtime");
        String ordernumber = recoveryData.getString("ordernumber");
        String membername = recoveryData.getString("membername");
        String phonenumber = recoveryData.getString("phonenumber");
        String totalscore = recoveryData.getString("totalscore");
        String reweight = recoveryData.getString("reweight");
        String exchangescore = recoveryData.getString("exchangescore");
        String remarks = recoveryData.getString("remarks");

        esc.addSetLineSpacing((byte) 60);                               //设置行间距
        esc.addPrintAndFeedLines((byte) 2);                                   //添加打印并走纸命令

        //Table header
        esc.addSelectJustification(JUSTIFICATION.CENTER);
        esc.addSetCharcterSize(WIDTH_ZOOM.MUL_2, HEIGHT_ZOOM.MUL_2);    //设置倍宽倍高
        esc.addText("废弃物回收单据\n");
        esc.addSetCharcterSize(WIDTH_ZOOM.MUL_1, HEIGHT_ZOOM.MUL_1);    //取消倍高倍宽
        esc.addPrintAndFeedLines((byte) 1);                                   //添加打印并走纸命令

        //设置条形码
        esc.addSelectPrintingPositionForHRICharacters(HRI_POSITION.NO_PRINT);
        esc.addSetBarcodeHeight((byte) 70);
        esc.addSetBarcodeWidth((byte) 4);
        // The last 11 characters of the order number become the UPC-A data; a shorter number
        // throws here.
        esc.addUPCA(ordernumber.substring(ordernumber.length() - 11, ordernumber.length()));
        esc.addPrintAndFeedLines((byte) 1);                                   //添加打印并走纸命令

        //time
        esc.addSelectJustification(JUSTIFICATION.LEFT);
        esc.addText("开单时间：" + createtime + "\n");
        esc.addText("订单编号：" + ordernumber + "\n");

        if (membername != null && membername.length() > 0 &&
                phonenumber != null && phonenumber.length() > 0) {
            esc.addSelectJustification(JUSTIFICATION.CENTER);
            esc.addText("------------------- 客户信息 -------------------\n");
            esc.addSelectJustification(JUSTIFICATION.LEFT);
            esc.addText("会员名称：" + membername + "\n");
            esc.addText("手机号码：" + phonenumber + "\n");
        }
        if (totalscore != null && totalscore.length() > 0) {
            esc.addText("积 分：" + totalscore + "\n");
        }

        //回收
        esc.addSelectJustification(JUSTIFICATION.CENTER);
        esc.addText("------------------- 回收信息 -------------------\n");
        esc.addSelectJustification(JUSTIFICATION.LEFT);
        // Weight and exchanged points are printed as received strings, with no conversion.
        esc.addText("回收重量：" + reweight + "公斤\n");
        esc.addText("兑换积分：" + exchangescore + "\n");
        esc.addText("备 注：" + remarks + "\n");

        //门店
        esc.addSelectJustification(JUSTIFICATION.CENTER);
        esc.addText("------------------- 店铺信息 -------------------\n");
        esc.addSelectJustification(JUSTIFICATION.LEFT);
        esc.addText("店铺名称：" + storename + "\n");
        esc.addText("联系方式：" + storephonenumber + "\n");
        esc.addText("店铺地址：" + storeaddress + "\n");

        esc.addPrintAndFeedLines((byte) 1);
        esc.addSelectJustification(JUSTIFICATION.CENTER);
        esc.addText("谢谢惠顾\n");
        esc.addText("欢迎下次光临\n");

        esc.addPrintAndFeedLines((byte) 4);                                   //添加打印并走纸命令

        Vector<Byte> datas = esc.getCommand();
        try {
            // The bytes are sent in one write through the shared port. A missing or failing port
            // returns false.
            portManager.writeDataImmediately(datas, 0, datas.size());
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
