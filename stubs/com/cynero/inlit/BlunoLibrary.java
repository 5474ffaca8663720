/*
 * Stand-in for the BLE serial library that BulbsActivity extends: a small replacement written for
 * this app on Android's own Bluetooth LE API (the link itself is BluetoothLeService). It scans for
 * lamps into a dialog, connects to the one picked and keeps that link for the whole app, so that
 * valuesend reaches the lamp from every screen after the Lamps screen has gone.
 */
package com.cynero.inlit;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.SimpleAdapter;

import com.cynero.inlit_BT4.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BlunoLibrary extends Activity {
	private static final String TAG = "BlunoLibrary";

	public enum connectionStateEnum {isNull, isScanning, isToScan, isConnecting, isConnected, isDisconnecting}

	public connectionStateEnum mConnectionState = connectionStateEnum.isNull;
	/** One link for the whole app: it outlives the screen that made it. */
	static BluetoothLeService mBluetoothLeService = null;
	AlertDialog mScanDeviceDialog = null;
	/** Name and address of the lamp that the link reached last. */
	String mDeviceName = null;
	String mDeviceAddress = null;
	int mBaudrate = 0;

	private final List<Map<String, Object>> mLeDevices = new ArrayList<Map<String, Object>>();
	private SimpleAdapter mLeDeviceAdapter = null;

	private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					for (Map<String, Object> map : mLeDevices) {
						if (device.getAddress().equals(map.get("address"))) {
							return;
						}
					}
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("name", device.getName());
					map.put("address", device.getAddress());
					mLeDevices.add(map);
					mLeDeviceAdapter.notifyDataSetChanged();
				}
			});
		}
	};

	/** The lamp's serial line speed; a BLE link carries no baud rate of its own. */
	public void serialBegin(int baud) {
		mBaudrate = baud;
	}

	public void onCreateProcess() {
		if (mBluetoothLeService == null) {
			mBluetoothLeService = new BluetoothLeService(this);
		}
		mBluetoothLeService.mOwner = this;

		mLeDeviceAdapter = new SimpleAdapter(this, mLeDevices, R.layout.listitem_device,
				new String[] {"name", "address"}, new int[] {R.id.device_name, R.id.device_address});
		mScanDeviceDialog = new AlertDialog.Builder(this)
				.setAdapter(mLeDeviceAdapter, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						scanLeDevice(false);
						String address = (String) mLeDevices.get(which).get("address");
						if (mBluetoothLeService.connect(address)) {
							mConnectionState = connectionStateEnum.isConnecting;
						} else {
							mConnectionState = connectionStateEnum.isToScan;
						}
						onConectionStateChange(mConnectionState);
					}
				})
				.create();
		// Closing the dialog without a pick ends the scan, so the next search starts a new one.
		mScanDeviceDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				scanLeDevice(false);
				if (mConnectionState == connectionStateEnum.isScanning) {
					mConnectionState = connectionStateEnum.isToScan;
					onConectionStateChange(mConnectionState);
				}
			}
		});
	}

	public void onResumeProcess() {
		mBluetoothLeService.mOwner = this;
		if (mConnectionState == connectionStateEnum.isScanning) {
			scanLeDevice(true);
		}
	}

	public void onPauseProcess() {
		scanLeDevice(false);
	}

	public void onStopProcess() {
		scanLeDevice(false);
	}

	/** Leaves the link up for the other screens; only this screen stops hearing of it. */
	public void onDestroyProcess() {
		mScanDeviceDialog.dismiss();
		if (mBluetoothLeService.mOwner == this) {
			mBluetoothLeService.mOwner = null;
		}
	}

	void scanLeDevice(boolean enable) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null) {
			Log.w(TAG, "no Bluetooth adapter");
		} else if (enable) {
			mLeDevices.clear();
			mLeDeviceAdapter.notifyDataSetChanged();
			adapter.startLeScan(mLeScanCallback);
		} else {
			adapter.stopLeScan(mLeScanCallback);
		}
	}

	abstract void buttonScanOnClickProcess();

	public abstract void onConectionStateChange(connectionStateEnum theConnectionState);

	public abstract void onSerialReceived(String theString);

	void onLinkConnected(final BluetoothDevice device) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mDeviceName = device.getName();
				mDeviceAddress = device.getAddress();
				mConnectionState = connectionStateEnum.isConnected;
				onConectionStateChange(mConnectionState);
			}
		});
	}

	void onLinkDisconnected() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mConnectionState = connectionStateEnum.isToScan;
				onConectionStateChange(mConnectionState);
			}
		});
	}

	void onLinkReceived(final String data) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				onSerialReceived(data);
			}
		});
	}

	/** Writes data to the connected lamp; with no lamp connected it only logs. */
	public static void valuesend(byte[] data) {
		if (mBluetoothLeService == null || !mBluetoothLeService.write(data)) {
			Log.w(TAG, "no lamp connected, " + data.length + " bytes not sent");
		}
	}
}
