package com.cynero.inlit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A lamp for the tests: a BLE device whose GATT service holds the serial characteristic, and the
 * frames that the app writes to it. Also clears the app's static state between tests.
 */
class TestLamp {
	static final String ADDRESS = "AA:BB:CC:DD:EE:01";

	final BluetoothDevice device;
	BluetoothGatt gatt;
	final List<byte[]> frames = new ArrayList<byte[]>();

	TestLamp(String name) {
		device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
		shadowOf(device).setName(name);
		// Runs on every connect, giving each new GATT a service that holds the serial
		// characteristic. The service UUID is random because the app looks the characteristic up
		// in any service.
		shadowOf(device).setGattConnectionInterceptor(g -> {
			BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
			service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(BulbsActivity.SerialPortUUID),
					BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
					BluetoothGattCharacteristic.PERMISSION_WRITE));
			shadowOf(g).addDiscoverableService(service);
		});
	}

	/** The lamp answers the app's last connect request; from then on its frames are recorded. */
	void answer() {
		List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
		// The last GATT is taken, since earlier connects leave older ones in the list.
		gatt = gatts.get(gatts.size() - 1);
		shadowOf(gatt).notifyConnection(ADDRESS);
		// Idling lets the app's callback finish connecting and find the serial characteristic.
		shadowOf(Looper.getMainLooper()).idle();
		// This callback takes the place of the app's, so it must come after the link is up. From
		// here on, only writes are recorded.
		shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
				// A copy, so that a later write cannot change a recorded frame.
				frames.add(c.getValue().clone());
			}
		});
	}

	/** A lamp to which the app's link is up, as the Lamps screen leaves it. */
	static TestLamp connected() {
		TestLamp lamp = new TestLamp("Lamp");
		// A fresh link is made for each lamp; reset clears the old one.
		BlunoLibrary.mBluetoothLeService = new BluetoothLeService(RuntimeEnvironment.getApplication());
		BlunoLibrary.mBluetoothLeService.connect(ADDRESS);
		lamp.answer();
		return lamp;
	}

	/** Runs each service command that the app has started, in order, as the services would. */
	static void runServices() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent;
		// Commands started while handling others join the queue and run in the same loop.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			// Across processes the command arrives as a copy, as it does on a device.
			Parcel parcel = Parcel.obtain();
			intent.writeToParcel(parcel, 0);
			parcel.setDataPosition(0);
			intent = Intent.CREATOR.createFromParcel(parcel);
			parcel.recycle();
			String name = intent.getComponent().getClassName();
			// Commands for any other service are taken off the queue and dropped.
			if (name.equals(BolbIntentService.class.getName())) {
				Robolectric.buildService(BolbIntentService.class, intent).create().get().onHandleIntent(intent);
			} else if (name.equals(MusicIntentService.class.getName())) {
				Robolectric.buildService(MusicIntentService.class, intent).create().get().onHandleIntent(intent);
			}
		}
		// Idling lets the results the services posted reach the screens.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clears the app's statics, which outlive one test. */
	static void reset() throws Exception {
		// The database is closed before its helper is dropped.
		BulbDBManager.closeBulbs();
		setStatic(BulbDBManager.class, "mHelper", null);
		setStatic(MenuActivity.class, "m_BBulb", null);
		BlunoLibrary.mBluetoothLeService = null;
	}

	static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}
}
