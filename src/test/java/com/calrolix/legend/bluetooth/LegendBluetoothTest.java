/*
 * Unit tests for the LegendBluetooth module on Robolectric shadows, with a fresh Activity and
 * module before each test. Each test calls the module as a page would, through an Answers
 * callback. It then changes the shadow adapter, the device or the permissions, or broadcasts a
 * system intent, and checks the JSON answers, their keep-alive flags and whether receivers are
 * still registered. The tests pin the codes the page relies on. Discovery answers 1 on start, 2
 * for each found device and 3 on finish. Pairing answers 0 when it starts, 1 while bonding, and 2
 * for a device that is already bonded. The permission request uses request code 1, and the enable
 * prompt uses request code 2.
 */
package com.calrolix.legend.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.calrolix.legend.UniHost;
import com.calrolix.legend.UniHost.Answers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class LegendBluetoothTest {

    /**
     * A well-formed address; getRemoteDevice refuses malformed ones, as
     * bondQueriesAnswerFromTheAdapter checks.
     */
    private static final String MAC = "00:11:22:33:44:55";

    private Activity activity;
    private LegendBluetooth bluetooth;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Built through the registry, so the class name registered for LegendBluetooth is
        // exercised as well.
        bluetooth = UniHost.module("LegendBluetooth", activity);
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Both extras are optional because ACTION_DISCOVERY_FINISHED carries neither and ACTION_FOUND
     * has no bond state; idling the main looper delivers the broadcast before the caller asserts.
     */
    private void broadcast(String action, BluetoothDevice device, Integer bondState) {
        Intent intent = new Intent(action);
        if (device != null) {
            intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        }
        if (bondState != null) {
            intent.putExtra(BluetoothDevice.EXTRA_BOND_STATE, bondState.intValue());
        }
        activity.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * True while any receiver is registered for the action, which shows whether the module
     * unregistered after a scan or pairing ended.
     */
    private boolean listening(String action) {
        Application application = RuntimeEnvironment.getApplication();
        return !shadowOf(application).getReceiversForIntent(new Intent(action)).isEmpty();
    }

    @Test
    public void permissionsAreCheckedAndOnlyTheMissingOnesRequested() {
        // The same callback is reused across calls, and last() reads the newest answer each time.
        Answers has = new Answers();
        bluetooth.hasPermission(has);
        assertFalse(has.last().getBooleanValue("status"));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH);
        bluetooth.hasPermission(has);
        // Four permissions are checked, so granting any subset still answers false.
        assertFalse("two of four granted", has.last().getBooleanValue("status"));

        Answers request = new Answers();
        bluetooth.requestPermission(request);
        assertFalse(request.last().getBooleanValue("status"));
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Only the two still missing are requested, in this order, and requestPermission answers
        // false at once instead of waiting for the user.
        assertEquals(1, asked.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_ADMIN),
                Arrays.asList(asked.requestedPermissions));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_ADMIN);
        bluetooth.hasPermission(has);
        assertTrue(has.last().getBooleanValue("status"));
        bluetooth.requestPermission(request);
        assertTrue(request.last().getBooleanValue("status"));
    }

    @Test
    public void supportAndStateAreReportedAndOpenAsksTheUser() {
        Answers support = new Answers();
        bluetooth.isSupport(support);
        assertTrue(support.last().getBooleanValue("status"));

        shadowOf(adapter).setEnabled(false);
        Answers isOpen = new Answers();
        bluetooth.isOpen(isOpen);
        assertFalse(isOpen.last().getBooleanValue("status"));
        Answers open = new Answers();
        bluetooth.open(open);
        // With the radio off, open starts the system enable prompt and leaves the callback
        // unanswered.
        assertTrue("no answer while the user is asked", open.answers.isEmpty());
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, asked.intent.getAction());
        assertEquals(2, asked.requestCode);

        shadowOf(adapter).setEnabled(true);
        bluetooth.isOpen(isOpen);
        assertTrue(isOpen.last().getBooleanValue("status"));
        // With the radio on, open answers true at once and starts no activity.
        bluetooth.open(open);
        assertTrue(open.last().getBooleanValue("status"));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // With no adapter reported as supported, both isSupport and isOpen answer false.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        bluetooth.isSupport(support);
        assertFalse(support.last().getBooleanValue("status"));
        bluetooth.isOpen(isOpen);
        assertFalse(isOpen.last().getBooleanValue("status"));
    }

    @Test
    public void discoveryReportsStartFoundDevicesAndFinish() {
        BluetoothDevice printer = adapter.getRemoteDevice(MAC);
        shadowOf(printer).setName("Printer");
        Answers scan = new Answers();
        bluetooth.startDiscovery(scan);
        assertTrue(adapter.isDiscovering());
        assertEquals(1, scan.last().getIntValue("code"));

        broadcast(BluetoothDevice.ACTION_FOUND, printer, null);
        assertEquals(2, scan.last().getIntValue("code"));
        JSONObject device = scan.last().getJSONObject("device");
        assertEquals("Printer", device.getString("name"));
        assertEquals(MAC, device.getString("address"));
        // A device that was never paired reads BOND_NONE, and the answer holds exactly the three
        // bean properties.
        assertEquals(BluetoothDevice.BOND_NONE, device.getIntValue("bond"));
        assertEquals(3, device.size());

        broadcast(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null, null);
        assertEquals(3, scan.last().getIntValue("code"));
        // The start and found answers keep the callback alive; only the finish answer spends it,
        // and the found receiver is gone by then.
        assertEquals(Arrays.asList(true, true, false), scan.keptAlive);
        assertFalse(listening(BluetoothDevice.ACTION_FOUND));

        Answers stop = new Answers();
        bluetooth.stopDiscovery(stop);
        assertTrue(stop.last().getBooleanValue("status"));
        assertFalse(adapter.isDiscovering());
    }

    /** As on a device, a scan starts only while Bluetooth is on. */
    @Implements(BluetoothAdapter.class)
    public static class ScanNeedsRadioShadow extends ShadowBluetoothAdapter {
        @Implementation
        @Override
        protected boolean startDiscovery() {
            return isEnabled() && super.startDiscovery();
        }
    }

    @Test
    @Config(shadows = ScanNeedsRadioShadow.class)
    public void aScanThatCannotStartEndsAtOnce() {
        shadowOf(adapter).setEnabled(false);
        Answers scan = new Answers();
        bluetooth.startDiscovery(scan);
        assertFalse(adapter.isDiscovering());
        // When the adapter refuses to start, the module answers code 3 at once with a spending
        // invoke and registers no found receiver.
        assertEquals(3, scan.last().getIntValue("code"));
        assertEquals(Collections.singletonList(false), scan.keptAlive);
        assertFalse(listening(BluetoothDevice.ACTION_FOUND));
    }

    @Test
    public void aRunningScanIsLeftAloneAndDestroyEndsIt() {
        Answers first = new Answers();
        bluetooth.startDiscovery(first);
        Answers second = new Answers();
        bluetooth.startDiscovery(second);
        // A second scan while one is running gets no answer at all.
        assertTrue(second.answers.isEmpty());

        // Starting a pairing registers a bond receiver as well, so destroy has to stop discovery
        // and drop both receivers.
        shadowOf(adapter.getRemoteDevice(MAC)).setCreatedBond(true);
        bluetooth.bond(MAC, new Answers());
        bluetooth.onActivityDestroy();
        assertFalse(adapter.isDiscovering());
        assertFalse(listening(BluetoothDevice.ACTION_FOUND));
        assertFalse(listening(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
    }

    @Test
    public void bondQueriesAnswerFromTheAdapter() {
        BluetoothDevice printer = adapter.getRemoteDevice(MAC);
        shadowOf(printer).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));

        // bondState and bondDevices return their values directly instead of answering through a
        // callback.
        assertEquals(BluetoothDevice.BOND_BONDED, bluetooth.bondState(MAC));
        Set<BluetoothDevice> bonded = bluetooth.bondDevices();
        assertEquals(Collections.singleton(printer), bonded);
        try {
            // The malformed address reaches getRemoteDevice, and its IllegalArgumentException
            // passes through the module.
            bluetooth.bondState("not-a-mac");
            fail("a malformed address is refused");
        } catch (IllegalArgumentException expected) {
            // getRemoteDevice refuses it
        }
    }

    @Test
    public void pairingReportsEachStateUntilBondingSettles() {
        BluetoothDevice printer = adapter.getRemoteDevice(MAC);
        shadowOf(printer).setCreatedBond(true);
        Answers bond = new Answers();
        bluetooth.bond(MAC, bond);
        // The first answer carries BOND_NONE, even though the shadow device already reads BONDED
        // when the test checks it.
        assertEquals(0, bond.last().getIntValue("code"));
        assertEquals(BluetoothDevice.BOND_NONE, bond.last().getJSONObject("device").getIntValue("bond"));
        assertEquals("pairing started", BluetoothDevice.BOND_BONDED, printer.getBondState());

        // The page is told the state carried in each broadcast's EXTRA_BOND_STATE, one answer per
        // broadcast.
        broadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED, printer, BluetoothDevice.BOND_BONDING);
        assertEquals(1, bond.last().getIntValue("code"));
        assertEquals(BluetoothDevice.BOND_BONDING, bond.last().getJSONObject("device").getIntValue("bond"));
        assertTrue(listening(BluetoothDevice.ACTION_BOND_STATE_CHANGED));

        broadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED, printer, BluetoothDevice.BOND_BONDED);
        assertEquals(BluetoothDevice.BOND_BONDED, bond.last().getJSONObject("device").getIntValue("bond"));
        // Reaching BONDED unregisters the bond receiver, yet every pairing answer, the last one
        // included, keeps the callback alive.
        assertFalse(listening(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
        assertEquals(Arrays.asList(true, true, true), bond.keptAlive);
    }

    @Test
    public void bondingABondedDeviceAnswersAtOnce() {
        shadowOf(adapter.getRemoteDevice(MAC)).setBondState(BluetoothDevice.BOND_BONDED);
        Answers bond = new Answers();
        bluetooth.bond(MAC, bond);
        // An already bonded device skips pairing: one spending answer with code 2, and no receiver
        // is registered.
        assertEquals(2, bond.last().getIntValue("code"));
        assertEquals(MAC, bond.last().getJSONObject("device").getString("address"));
        assertEquals(Collections.singletonList(false), bond.keptAlive);
        assertFalse(listening(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
    }
}
