/*
 * Runs one whole page session under Robolectric, in the order a page would. It reads a printer
 * address, a receipt file and a print method name from system properties, and it builds the
 * Bluetooth and printer modules through UniHost. It then walks them through support and power
 * checks, permissions, discovery, pairing and a print. Between module calls it changes the shadow
 * adapter, the permissions and the device, or broadcasts intents as the radio would, so the next
 * call sees the new state. Each labelled Answers prints what the page would receive, and the run
 * ends by listing the files the port wrote.
 */
package com.calrolix.legend;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import com.calrolix.legend.UniHost.Answers;
import com.calrolix.legend.bluetooth.LegendBluetooth;
import com.calrolix.legend.printer.LegendPrinter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * Plays the uni-app host for one page: creates both registered modules, calls them as a page does,
 * and acts for the user, the radio and the printer through Robolectric. Run it as the README shows;
 * the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class LegendPluginExample {

    @Test
    public void run() throws Exception {
        // Each property has a default, so the run can target another printer address, receipt file
        // or print method without editing code.
        String mac = System.getProperty("printer", "DC:0D:30:12:34:56");
        String receipt = new String(Files.readAllBytes(Paths.get(
                System.getProperty("receipt", "src/test/resources/sample-receipt.json"))), StandardCharsets.UTF_8);
        // Must name a public LegendPrinter method that takes one String, because it is looked up
        // by reflection below; any other name fails with NoSuchMethodException.
        String print = System.getProperty("print", "print58Datas");

        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        LegendBluetooth bluetooth = UniHost.module("LegendBluetooth", page);
        LegendPrinter printer = UniHost.module("LegendPrinter", page);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        bluetooth.isSupport(new Answers("isSupport"));
        // With the radio off, isOpen answers false and open asks the user; the enable request is
        // read back from the shadow activity before the radio is turned on.
        shadowOf(adapter).setEnabled(false);
        bluetooth.isOpen(new Answers("isOpen"));
        bluetooth.open(new Answers("open"));
        System.out.println("open asked the user: " + shadowOf(page).getNextStartedActivityForResult().intent);
        shadowOf(adapter).setEnabled(true);
        bluetooth.isOpen(new Answers("isOpen"));

        // The request step only records which permissions were asked for; the grant through the
        // shadow application is what lets the second hasPermission answer differently.
        bluetooth.hasPermission(new Answers("hasPermission"));
        bluetooth.requestPermission(new Answers("requestPermission"));
        System.out.println("requested: " + Arrays.toString(shadowOf(page).getLastRequestedPermission().requestedPermissions));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        bluetooth.hasPermission(new Answers("hasPermission"));

        // The device is named before discovery because the found broadcast carries this device,
        // and its name is what the page sees.
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName("Receipt printer");
        bluetooth.startDiscovery(new Answers("startDiscovery"));
        broadcast(page, new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        broadcast(page, new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));

        // setCreatedBond(true) lets the shadow device accept pairing, and the two broadcasts then
        // walk the bond state through BONDING to BONDED as the system would report it.
        shadowOf(device).setCreatedBond(true);
        bluetooth.bond(mac, new Answers("bond"));
        for (int state : new int[]{BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_BONDED}) {
            broadcast(page, new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_BOND_STATE, state));
        }

        // The printer module returns its results directly rather than through a callback, so they
        // are printed here; the print method receives the receipt as JSON text.
        System.out.println("openPort returned " + printer.openPort(mac));
        System.out.println(print + " returned " + LegendPrinter.class.getMethod(print, String.class).invoke(printer, receipt));
        System.out.println("closePort returned " + printer.closePort());
        // Ends the page; the tests expect this to stop discovery and unregister the module's
        // receivers.
        bluetooth.onActivityDestroy();

        // listFiles returns null when the folder does not exist, so an empty array is used instead
        // and nothing is printed.
        File[] sent = new File(System.getProperty("legend.printer.dir", "target/printer")).listFiles();
        for (File file : sent == null ? new File[0] : sent) {
            System.out.println("printer bytes went to " + file.getAbsolutePath() + " (" + file.length() + " bytes)");
        }
    }

    /**
     * Receivers run on the main looper, so draining it here delivers the broadcast and its answers
     * before the next step.
     */
    private static void broadcast(Activity page, Intent intent) {
        page.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
