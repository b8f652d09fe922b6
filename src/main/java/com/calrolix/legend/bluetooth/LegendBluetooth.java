/*
 * Exposes Bluetooth Classic controls to uni-app JavaScript: permission checks and requests,
 * adapter support and on/off state, device discovery, and bonding. Discovery and bonding each
 * register a broadcast receiver on the host Activity and store the JS callback in a static field.
 * Each receiver then streams JSON messages carrying a numeric "code" to that callback. A discovery
 * session runs code 1 (started), then code 2 for each device found, then code 3 (finished). The
 * bond receiver reports only the device whose address bond() stored in bondAddress.
 * onActivityDestroy cancels any scan and removes both receivers.
 */
package com.calrolix.legend.bluetooth;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class LegendBluetooth extends UniModule {

    /**
     * Permissions treated as one set: checkBluetoothPermission requires all four, and
     * requestBluetoothPermissions asks only for those not yet granted.
     */
    private static final String[] BLUETOOTH_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN
    };

    /**
     * Static, so it is shared by every instance of this module; each startDiscovery that gets past
     * the isDiscovering check replaces it.
     */
    private static UniJSCallback UNI_CALLBACK_DEVICE_DISCOVERY;

    /**
     * Static like the discovery callback; each bond() on an unbonded device replaces it, so only
     * the latest caller hears bond-state changes.
     */
    private static UniJSCallback UNI_CALLBACK_DEVICE_BOND;

    /**
     * Null until bond() handles an unbonded device, and while it is null the bond receiver drops
     * every event.
     */
    private String bondAddress;

    /**
     * Handles discovery broadcasts. ACTION_STATE_CHANGED is also registered in startDiscovery, but
     * it matches neither branch here, so it produces no message.
     */
    private final BroadcastReceiver bluetoothBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // getName() can return null for a device whose name is not yet known, so the
                // reported name may be null.
                LgendBluetoothDevice lgendBluetoothDevice = new LgendBluetoothDevice(bluetoothDevice.getName(), bluetoothDevice.getAddress());
                lgendBluetoothDevice.setBond(bluetoothDevice.getBondState());

                JSONObject result = new JSONObject();
                result.put("code", 2);
                result.put("device", lgendBluetoothDevice);
                if (UNI_CALLBACK_DEVICE_DISCOVERY != null) {
                    // invokeAndKeepAlive leaves the callback usable for later devices; the finish
                    // message at the invoke call is the last one sent.
                    UNI_CALLBACK_DEVICE_DISCOVERY.invokeAndKeepAlive(result);
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                JSONObject result = new JSONObject();
                result.put("code", 3);
                // The receiver removes itself when the scan ends. The later unregister in
                // onActivityDestroy then throws IllegalArgumentException, which is caught there.
                context.unregisterReceiver(bluetoothBroadcastReceiver);
                if (UNI_CALLBACK_DEVICE_DISCOVERY != null) {
                    UNI_CALLBACK_DEVICE_DISCOVERY.invoke(result);
                }
            }
        }
    };

    /**
     * Reports each bond-state change of the device stored in bondAddress as code 1 with its new
     * state, and stays registered only while pairing is in progress.
     */
    private final BroadcastReceiver bluetoothBondBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Other devices' bond changes are ignored; only the device given to bond() is reported.
                if (!bluetoothDevice.getAddress().equals(bondAddress)) {
                    return;
                }
                LgendBluetoothDevice lgendBluetoothDevice = new LgendBluetoothDevice(bluetoothDevice.getName(), bluetoothDevice.getAddress());
                // Falls back to -1 when the extra is missing; -1 is not BOND_BONDING, so the
                // receiver unregisters in that case.
                final int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
                lgendBluetoothDevice.setBond(state);

                JSONObject result = new JSONObject();
                result.put("code", 1);
                result.put("device", lgendBluetoothDevice);
                System.out.println(result.toJSONString());

                // BOND_BONDING is the only in-between state. For example, BONDING then BONDED
                // sends two code 1 messages, and the receiver unregisters after the second.
                // BONDING then NONE, when pairing fails, ends the same way.
                if (state != BluetoothDevice.BOND_BONDING) {
                    context.unregisterReceiver(bluetoothBondBroadcastReceiver);
                }
                if (UNI_CALLBACK_DEVICE_BOND != null) {
                    // Even the final state is sent with invokeAndKeepAlive, so JS can only tell
                    // pairing has ended from the device's bond value.
                    UNI_CALLBACK_DEVICE_BOND.invokeAndKeepAlive(result);
                }
            }
        }
    };

    @Override
    public void onActivityCreate() {
        super.onActivityCreate();
    }

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        // Cancels a scan that may still be running when the page goes away, before the receivers
        // are removed.
        if (BluetoothAdapter.getDefaultAdapter() != null) {
            BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
        }
        if (bluetoothBroadcastReceiver != null) {
            try {
                mUniSDKInstance.getContext().unregisterReceiver(bluetoothBroadcastReceiver);
            } catch (IllegalArgumentException e) {
                // receiver was not registered
            }
        }
        if (bluetoothBondBroadcastReceiver != null) {
            try {
                mUniSDKInstance.getContext().unregisterReceiver(bluetoothBondBroadcastReceiver);
            } catch (IllegalArgumentException e) {
                // receiver was not registered
            }
        }
    }

    /**
     * 是否有蓝牙权限
     *
     * @param callback 回调
     */
    @UniJSMethod(uiThread = true)
    public void hasPermission(UniJSCallback callback) {
        // Runs only when the SDK context is an Activity; otherwise the callback is never invoked.
        if (mUniSDKInstance.getContext() instanceof Activity) {
            Activity context = (Activity) mUniSDKInstance.getContext();
            JSONObject result = new JSONObject();
            // Starts as false and is set to true only when every permission in
            // BLUETOOTH_PERMISSIONS is granted.
            result.put("status", false);
            if (checkBluetoothPermission(context)) {
                result.put("status", true);
            }
            if (callback != null) {
                callback.invoke(result);
            }
        }
    }

    /**
     * 申请蓝牙权限
     *
     * @param callback 回调
     */
    @UniJSMethod(uiThread = true)
    public void requestPermission(UniJSCallback callback) {
        if (mUniSDKInstance.getContext() instanceof Activity) {
            Activity context = (Activity) mUniSDKInstance.getContext();
            JSONObject result = new JSONObject();
            if (checkBluetoothPermission(context)) {
                result.put("status", true);
            } else {
                // The request is asynchronous, with request code 1. The callback gets status false
                // straight away, before the user answers the dialog.
                requestBluetoothPermissions(context);
                result.put("status", false);
            }
            if (callback != null) {
                callback.invoke(result);
            }
        }
    }

    /**
     * 是否支持蓝牙
     *
     * @param callback 回调
     */
    @UniJSMethod(uiThread = true)
    public void isSupport(UniJSCallback callback) {
        // Support means only that a default adapter exists; the adapter may still be switched off.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        JSONObject result = new JSONObject();
        result.put("status", false);
        if (bluetoothAdapter != null) {
            result.put("status", true);
        }
        if (callback != null) {
            callback.invoke(result);
        }
    }

    /**
     * 蓝牙是否开启
     *
     * @param callback 回调
     */
    @UniJSMethod(uiThread = true)
    public void isOpen(UniJSCallback callback) {
        JSONObject result = new JSONObject();
        result.put("status", false);
        if (checkBluetoothEnable()) {
            result.put("status", true);
        }
        if (callback != null) {
            callback.invoke(result);
        }
    }

    /**
     * 开启蓝牙
     *
     * @param callback 回调
     */
    @UniJSMethod(uiThread = true)
    public void open(UniJSCallback callback) {
        JSONObject result = new JSONObject();
        result.put("status", false);
        // When Bluetooth is already on, the callback gets status true. Otherwise the system enable
        // dialog starts with request code 2, and this callback is not invoked in that branch.
        if (checkBluetoothEnable()) {
            result.put("status", true);
            if (callback != null) {
                callback.invoke(result);
            }
        } else {
            if (mUniSDKInstance.getContext() instanceof Activity) {
                Activity activity = (Activity) mUniSDKInstance.getContext();
                Intent enableBluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                activity.startActivityForResult(enableBluetoothIntent, 2);
            }
        }
    }

    /**
     * 开启蓝牙搜索
     *
     * @param callback 回调
     */
    @UniJSMethod(uiThread = true)
    public void startDiscovery(UniJSCallback callback) {
        if (mUniSDKInstance.getContext() instanceof Activity) {
            Activity activity = (Activity) mUniSDKInstance.getContext();
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // While a scan is running this returns without registering or calling back. Events
            // keep going to the earlier callback, and the new one gets no message.
            if (bluetoothAdapter != null && bluetoothAdapter.isDiscovering()) {
                return;
            }
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
            intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            // The receiver and callback are set up before startDiscovery, so the receiver can
            // already pass on devices found right after the scan starts.
            activity.registerReceiver(bluetoothBroadcastReceiver, intentFilter);
            UNI_CALLBACK_DEVICE_DISCOVERY = callback;
            if (bluetoothAdapter == null || !bluetoothAdapter.startDiscovery()) {
                // No scan runs (no adapter, Bluetooth off, or the start failed): the receiver is
                // removed and code 3 (finished) is the only message.
                activity.unregisterReceiver(bluetoothBroadcastReceiver);
                JSONObject result = new JSONObject();
                result.put("code", 3);
                if (callback != null) {
                    callback.invoke(result);
                }
                return;
            }
            JSONObject result = new JSONObject();
            // Code 1 tells JS that the scan has started. Codes 2 and 3 then arrive from the
            // receiver through the same kept-alive callback.
            result.put("code", 1);
            if (UNI_CALLBACK_DEVICE_DISCOVERY != null) {
                UNI_CALLBACK_DEVICE_DISCOVERY.invokeAndKeepAlive(result);
            }
        }
    }

    /**
     * 关闭蓝牙搜索
     *
     * @param callback 回调
     */
    @UniJSMethod(uiThread = true)
    public void stopDiscovery(UniJSCallback callback) {
        // Status true is reported whether or not an adapter exists or a scan was running.
        if (BluetoothAdapter.getDefaultAdapter() != null) {
            BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
        }
        JSONObject result = new JSONObject();
        result.put("status", true);
        if (callback != null) {
            callback.invoke(result);
        }
    }

    /**
     * 查询bond状态
     *
     * @param macAddress 蓝牙地址
     */
    @UniJSMethod(uiThread = false)
    public int bondState(String macAddress) {
        // There is no adapter null check here. getRemoteDevice throws IllegalArgumentException for
        // an address not in upper-case "AA:BB:CC:DD:EE:FF" form. The result is BOND_NONE (10),
        // BOND_BONDING (11) or BOND_BONDED (12).
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(macAddress);
        return bluetoothDevice.getBondState();
    }

    /**
     * 查询已经绑定的设备列表
     */
    @UniJSMethod(uiThread = false)
    public Set<BluetoothDevice> bondDevices() {
        // Returns the adapter's set of paired devices straight to the bridge, with no conversion
        // to LgendBluetoothDevice.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return bluetoothAdapter.getBondedDevices();
    }

    /**
     * 绑定指定设备
     *
     * @param macAddress 蓝牙地址
     * @param callback   回调
     */
    @UniJSMethod(uiThread = false)
    public void bond(String macAddress, UniJSCallback callback) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(macAddress);
        // Devices that are unbonded, or still bonding, go through pairing. A bonded device gets
        // one code 2 reply.
        if (bluetoothDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
            Activity activity = (Activity) mUniSDKInstance.getContext();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            // The receiver, callback and bondAddress are all set before createBond, so the first
            // state change from pairing reaches the receiver.
            activity.registerReceiver(bluetoothBondBroadcastReceiver, intentFilter);
            UNI_CALLBACK_DEVICE_BOND = callback;
            bondAddress = bluetoothDevice.getAddress();
            LgendBluetoothDevice lgendBluetoothDevice = new LgendBluetoothDevice(bluetoothDevice.getName(), bluetoothDevice.getAddress());
            lgendBluetoothDevice.setBond(bluetoothDevice.getBondState());
            JSONObject result = new JSONObject();
            // Bond codes are 0 for bonding requested, 1 for a state change from the receiver (or
            // the final state when pairing can't start), and 2 for already bonded.
            result.put("code", 0);
            result.put("device", lgendBluetoothDevice);
            if (UNI_CALLBACK_DEVICE_BOND != null) {
                UNI_CALLBACK_DEVICE_BOND.invokeAndKeepAlive(result);
            }
            // When pairing can't start and none is under way, no state change will come: the
            // receiver is removed and the device's state is sent as the final code 1.
            if (!bluetoothDevice.createBond() && bluetoothDevice.getBondState() != BluetoothDevice.BOND_BONDING) {
                activity.unregisterReceiver(bluetoothBondBroadcastReceiver);
                JSONObject failed = new JSONObject();
                failed.put("code", 1);
                failed.put("device", lgendBluetoothDevice);
                if (UNI_CALLBACK_DEVICE_BOND != null) {
                    UNI_CALLBACK_DEVICE_BOND.invokeAndKeepAlive(failed);
                }
            }
        } else {
            // Already bonded: no receiver is registered, and one code 2 message goes out through
            // invoke as the only reply.
            LgendBluetoothDevice lgendBluetoothDevice = new LgendBluetoothDevice(bluetoothDevice.getName(), bluetoothDevice.getAddress());
            lgendBluetoothDevice.setBond(bluetoothDevice.getBondState());
            JSONObject result = new JSONObject();
            result.put("code", 2);
            result.put("device", lgendBluetoothDevice);
            if (callback != null) {
                callback.invoke(result);
            }
        }
    }

    /**
     * 检查蓝牙权限
     *
     * @param context 上下文
     * @return 是否具有蓝牙权限
     */
    private boolean checkBluetoothPermission(Context context) {
        // Stops at the first permission not granted and returns false; it returns true only after
        // all four pass.
        for (String permission : BLUETOOTH_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * 获取蓝牙状态
     *
     * @return 是否开启蓝牙
     */
    private boolean checkBluetoothEnable() {
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Returns false when the device has no Bluetooth adapter, as well as when the adapter is
        // off.
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    /**
     * 申请蓝牙权限
     */
    private void requestBluetoothPermissions(Activity activity) {
        // Collects only the permissions still missing, so permissions already granted are not
        // asked for again.
        List<String> missingPermissions = new ArrayList<>();
        for (String permission : BLUETOOTH_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(permission);
            }
        }
        // When nothing is missing, no request dialog is shown.
        if (missingPermissions.size() > 0) {
            ActivityCompat.requestPermissions(activity, missingPermissions.toArray(new String[missingPermissions.size()]), 1);
        }
    }

}
