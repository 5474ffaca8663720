/*
 * Exercises BulbsActivity as a tab of MainActivity under Robolectric, with a TestLamp as the
 * device and the shadow Bluetooth adapter delivering scan results. The tests cover searching for a
 * device and storing it, tapping a stored lamp to connect and hand it to MenuActivity, falling
 * back to a search after a refused connect, and drawing a cell built in code.
 */
package com.cynero.inlit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.cynero.inlit_BT4.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

/** The stored-lamp grid, the BLE search, and handing a lamp back to the menu. */
@RunWith(RobolectricTestRunner.class)
public class LampsTest {

	@Before
	public void setUp() throws Exception {
		TestLamp.reset();
	}

	/**
	 * Attaches main as parent before setup, since the tab sets its result on its parent.
	 */
	private static ActivityController<BulbsActivity> lampsTab(MainActivity main) {
		ActivityController<BulbsActivity> controller = Robolectric.buildActivity(BulbsActivity.class);
		shadowOf(controller.get()).setParent(main);
		return controller.setup();
	}

	@Test
	public void searchConnectsToPickedDeviceAndStoresIt() {
		TestLamp lamp = new TestLamp("Desk lamp");
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		ActivityController<BulbsActivity> controller = lampsTab(main);
		BulbsActivity bulbs = controller.get();
		GridView grid = (GridView) bulbs.findViewById(R.id.gv_bulbs);
		// The grid starts empty, since nothing has been stored yet.
		assertEquals(0, grid.getCount());

		bulbs.findViewById(R.id.ib_search).performClick();
		assertEquals(BlunoLibrary.connectionStateEnum.isScanning, bulbs.mConnectionState);
		// Feeds one advertisement from the lamp, with RSSI -40 and an empty scan record, to the
		// single registered callback.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback().onLeScan(lamp.device, -40, new byte[0]);
		// Each found device is offered in a dialog row showing its name and address.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		View row = dialog.getListView().getAdapter().getView(0, null, dialog.getListView());
		assertEquals("Desk lamp", ((TextView) row.findViewById(R.id.device_name)).getText().toString());
		assertEquals(TestLamp.ADDRESS, ((TextView) row.findViewById(R.id.device_address)).getText().toString());

		shadowOf(dialog).clickOnItem(0);
		assertEquals(BlunoLibrary.connectionStateEnum.isConnecting, bulbs.mConnectionState);
		// Picking a device stops the scan, so no LE callbacks remain registered.
		assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());

		// Once the lamp answers, the state becomes connected and the lamp is stored under its
		// advertised name, which adds one grid cell.
		lamp.answer();
		assertEquals(BlunoLibrary.connectionStateEnum.isConnected, bulbs.mConnectionState);
		assertEquals(1, grid.getCount());
		Bulb stored = BulbDBManager.queryBulb(TestLamp.ADDRESS);
		assertEquals("Desk lamp", stored.mTitle);

		// The link stays up after the library's stop hook and after the Lamps screen has gone.
		bulbs.onStopProcess();
		controller.pause().stop().destroy();
		// A frame written after the screen is destroyed still reaches the lamp.
		BlunoLibrary.valuesend(new byte[] {1, 2, 3});
		assertArrayEquals(new byte[] {1, 2, 3}, lamp.frames.get(0));
	}

	@Test
	public void tappingStoredLampConnectsAndHandsItToTheMenu() {
		TestLamp lamp = new TestLamp("Lamp");
		MenuActivity menu = Robolectric.setupActivity(MenuActivity.class);
		BulbDBManager.openBulbs(menu);
		// 0x80 is stored in the brightness field.
		BulbDBManager.insertBulb(new Bulb(0, TestLamp.ADDRESS, "", "Kitchen", 0x80L << Bulb.SHIFT_BRIGHT));

		android.widget.ListView list = (android.widget.ListView) menu.findViewById(R.id.lv_menu);
		list.performItemClick(null, 0, 0);
		Intent lampsIntent = shadowOf(menu).getNextStartedActivityForResult().intent;
		MainActivity main = Robolectric.buildActivity(MainActivity.class, lampsIntent).setup().get();
		BulbsActivity bulbs = lampsTab(main).get();
		GridView grid = (GridView) bulbs.findViewById(R.id.gv_bulbs);
		View cell = grid.getAdapter().getView(0, null, grid);
		// 0x80, that is 128 of 255, is shown as 50, much as GroupsTest shows 0xFF as 100%.
		assertEquals("50", ((TextView) cell.findViewById(R.id.tv1)).getText().toString());
		assertEquals("Kitchen", ((TextView) cell.findViewById(R.id.tv2)).getText().toString());
		assertEquals(TestLamp.ADDRESS, ((TextView) cell.findViewById(R.id.tv3)).getText().toString());

		grid.performItemClick(cell, 0, 0);
		// The tap starts connecting and finishes Lamps at once, without waiting for the link.
		assertEquals(BlunoLibrary.connectionStateEnum.isConnecting, bulbs.mConnectionState);
		assertEquals(1, shadowOf(lamp.device).getBluetoothGatts().size());
		assertTrue(bulbs.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
		ArrayList<Bulb> handed = shadowOf(main).getResultIntent().getParcelableArrayListExtra(Bulb.DATA_TAG_PARCEL);
		assertEquals("Kitchen", handed.get(0).mTitle);

		// Delivering the result makes the menu keep the lamp, so Timer (row 4) opens with it
		// instead of Lamps.
		shadowOf(menu).receiveResult(lampsIntent, Activity.RESULT_OK, shadowOf(main).getResultIntent());
		list.performItemClick(null, 4, 4);
		Intent timer = shadowOf(menu).getNextStartedActivity();
		assertEquals(AlarmActivity.class.getName(), timer.getComponent().getClassName());
		Bulb kept = timer.getParcelableExtra(Bulb.DATA_TAG_PARCEL);
		assertNotNull(kept);
		assertEquals(TestLamp.ADDRESS, kept.mHWID);
	}

	@Test
	public void refusedConnectFallsBackToANewSearch() {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		BulbDBManager.openBulbs(main);
		// This is not a valid Bluetooth address, so the connect is refused at once.
		BulbDBManager.insertBulb(new Bulb(0, "not-an-address", "", "Broken", 0));
		BulbsActivity bulbs = lampsTab(main).get();
		GridView grid = (GridView) bulbs.findViewById(R.id.gv_bulbs);
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		// The refused connect leaves the state at isToScan, ready for a search.
		assertEquals(BlunoLibrary.connectionStateEnum.isToScan, bulbs.mConnectionState);

		bulbs.findViewById(R.id.ib_search).performClick();
		assertEquals(BlunoLibrary.connectionStateEnum.isScanning, bulbs.mConnectionState);
		// The search registers exactly one scan callback.
		assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().size());
	}

	@Test
	public void lampCellMadeInCodeDraws() {
		// Built with only a context, so no XML attributes are applied.
		VolumeView cell = new VolumeView(RuntimeEnvironment.getApplication());
		cell.layout(0, 0, 200, 200);
		Canvas canvas = new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
		cell.draw(canvas);
		// Drawn a second time on the same canvas; the test passes if neither draw throws.
		cell.draw(canvas);
	}
}
