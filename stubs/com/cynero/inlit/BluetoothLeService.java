/*
 * Stand-in for the BLE serial library's link: a small replacement written for this app on Android's
 * own Bluetooth LE API. It keeps one GATT link to a lamp, reports the link as connected once the
 * lamp's serial characteristic (BulbsActivity.SerialPortUUID) is found, writes frames to that
 * characteristic and hands on what the lamp notifies.
 */
package com.cynero.inlit;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import java.util.UUID;

public class BluetoothLeService {
	private static final String TAG = "BluetoothLeService";

	private final Context mContext;
	private final BluetoothAdapter mAdapter;
	private BluetoothGatt mGatt = null;
	private BluetoothGattCharacteristic mSerial = null;
	/** The screen that hears about the link; null while none does. */
	BlunoLibrary mOwner = null;

	BluetoothLeService(Context context) {
		mContext = context.getApplicationContext();
		mAdapter = BluetoothAdapter.getDefaultAdapter();
	}

	/**
	 * Asks for a link to the lamp at address, dropping any earlier link. True only means the request
	 * was accepted; the owner hears when the link is up.
	 */
	public synchronized boolean connect(String address) {
		if (mAdapter == null || address == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
			Log.w(TAG, "cannot connect to " + address);
			return false;
		}
		if (mGatt != null) {
			mGatt.close();
		}
		mSerial = null;
		mGatt = mAdapter.getRemoteDevice(address).connectGatt(mContext, false, mGattCallback);
		return mGatt != null;
	}

	/** Writes data to the serial characteristic; false while no lamp is connected. */
	synchronized boolean write(byte[] data) {
		if (mSerial == null) {
			return false;
		}
		mSerial.setValue(data);
		return mGatt.writeCharacteristic(mSerial);
	}

	private synchronized void onSerialFound(BluetoothGatt gatt, BluetoothGattCharacteristic serial) {
		if (gatt == mGatt) {
			mSerial = serial;
		}
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				onSerialFound(gatt, null);
				BlunoLibrary owner = mOwner;
				if (owner != null) {
					owner.onLinkDisconnected();
				}
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			UUID serialUUID = UUID.fromString(BulbsActivity.SerialPortUUID);
			for (BluetoothGattService service : gatt.getServices()) {
				BluetoothGattCharacteristic serial = service.getCharacteristic(serialUUID);
				if (serial != null) {
					gatt.setCharacteristicNotification(serial, true);
					onSerialFound(gatt, serial);
					BlunoLibrary owner = mOwner;
					if (owner != null) {
						owner.onLinkConnected(gatt.getDevice());
					}
					return;
				}
			}
			Log.w(TAG, "no serial characteristic on " + gatt.getDevice().getAddress());
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			BlunoLibrary owner = mOwner;
			if (owner != null) {
				owner.onLinkReceived(new String(characteristic.getValue()));
			}
		}
	};
}
