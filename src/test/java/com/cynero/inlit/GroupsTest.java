/*
 * Builds the Groups and New group screens under Robolectric with MainActivity as their parent, and
 * passes results between them by hand. The first test covers checking lamps, forming a group,
 * cancelling, and handing a group on. The second checks that the Lamps tab still reads its stored
 * lamp and connects after New group has run.
 */
package com.cynero.inlit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cynero.inlit_BT4.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

/** The Groups tab opens New group, whose checked lamps become a group that the tab shows and hands on. */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest {

	@Before
	public void setUp() throws Exception {
		TestLamp.reset();
	}

	@Test
	public void newGroupListsLampsTogglesChecksAndKeepsChecked() {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		BulbDBManager.openBulbs(main);
		// Hall is stored at full brightness and the others at zero; the row's percent text comes
		// from this field.
		BulbDBManager.insertBulb(new Bulb(0, "AA:BB:CC:DD:EE:01", "", "Hall", 0xFFL << Bulb.SHIFT_BRIGHT));
		BulbDBManager.insertBulb(new Bulb(0, "AA:BB:CC:DD:EE:02", "", "Desk", 0));
		BulbDBManager.insertBulb(new Bulb(0, "AA:BB:CC:DD:EE:03", "", "Bed", 0));
		ActivityController<GroupsActivity> controller = Robolectric.buildActivity(GroupsActivity.class);
		// Tab screens set their result on getParent(), so the parent is attached before setup.
		shadowOf(controller.get()).setParent(main);
		GroupsActivity groups = controller.setup().get();

		groups.findViewById(R.id.ib_bulb_add).performClick();
		Intent started = shadowOf(groups).getNextStartedActivityForResult().intent;
		assertEquals(GroupNewActivity.class.getName(), started.getComponent().getClassName());
		GroupNewActivity newGroup = Robolectric.buildActivity(GroupNewActivity.class, started).setup().get();
		ListView list = (ListView) newGroup.findViewById(R.id.lv_groupdev_list);
		assertEquals(3, list.getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("AA:BB:CC:DD:EE:01", ((TextView) row.findViewById(R.id.tv1)).getText().toString());
		assertEquals("Hall", ((TextView) row.findViewById(R.id.tv2)).getText().toString());
		// 0xFF in the brightness field is shown as 100%.
		assertEquals("100%", ((TextView) row.findViewById(R.id.tv3)).getText().toString());

		// Click order: Desk on, Hall on then off again, Bed on, which leaves rows 1 and 2 checked.
		list.performItemClick(null, 1, 1);
		list.performItemClick(null, 0, 0);
		list.performItemClick(null, 0, 0);
		list.performItemClick(null, 2, 2);
		row = list.getAdapter().getView(1, null, list);
		// A checked row shows the music_list_sel image.
		assertEquals(R.drawable.music_list_sel, shadowOf(((ImageView) row.findViewById(R.id.iv1)).getDrawable()).getCreatedFromResId());

		newGroup.findViewById(R.id.ib_groupdev_ok).performClick();
		// After OK the list keeps only the two checked lamps.
		assertEquals(2, list.getAdapter().getCount());
		assertTrue(newGroup.isFinishing());
		// Robolectric does not route results between activities, so the test delivers New group's
		// result itself.
		shadowOf(groups).receiveResult(started, shadowOf(newGroup).getResultCode(), shadowOf(newGroup).getResultIntent());
		GridView grid = (GridView) groups.findViewById(R.id.gv_bulbs);
		assertEquals(1, grid.getCount());
		View cell = grid.getAdapter().getView(0, null, grid);
		// The cell joins the lamp names with a comma, Desk before Bed, and tv3 shows the first
		// lamp's address.
		assertEquals("Desk, Bed", ((TextView) cell.findViewById(R.id.tv2)).getText().toString());
		assertEquals("AA:BB:CC:DD:EE:02", ((TextView) cell.findViewById(R.id.tv3)).getText().toString());

		// A cancelled New group adds no cell.
		groups.findViewById(R.id.ib_bulb_add).performClick();
		started = shadowOf(groups).getNextStartedActivityForResult().intent;
		newGroup = Robolectric.buildActivity(GroupNewActivity.class, started).setup().get();
		newGroup.findViewById(R.id.ib_groupdev_cancel).performClick();
		shadowOf(groups).receiveResult(started, shadowOf(newGroup).getResultCode(), shadowOf(newGroup).getResultIntent());
		assertEquals(1, grid.getCount());

		// Tapping the group sets RESULT_OK on the parent with both lamps in the same order.
		grid.performItemClick(cell, 0, 0);
		assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
		ArrayList<Bulb> handed = shadowOf(main).getResultIntent().getParcelableArrayListExtra(Bulb.DATA_TAG_PARCEL);
		assertEquals(2, handed.size());
		assertEquals("Desk", handed.get(0).mTitle);
		assertEquals("Bed", handed.get(1).mTitle);

		groups.findViewById(R.id.ib_menu).performClick();
		// The menu button finishes the host activity, not just the tab.
		assertTrue(main.isFinishing());
	}

	@Test
	public void lampsTabStillConnectsAfterNewGroupClosedTheDatabase() {
		// The lamp is not connected yet, so tapping its cell must open a GATT link.
		TestLamp lamp = new TestLamp("Lamp");
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		BulbDBManager.openBulbs(main);
		BulbDBManager.insertBulb(new Bulb(0, TestLamp.ADDRESS, "", "Kitchen", 0));
		ActivityController<BulbsActivity> lampsTab = Robolectric.buildActivity(BulbsActivity.class);
		shadowOf(lampsTab.get()).setParent(main);
		BulbsActivity bulbs = lampsTab.setup().get();

		// New group is built and set up while Lamps is paused, and the tap after resuming must
		// still read the stored lamp.
		lampsTab.pause();
		Robolectric.buildActivity(GroupNewActivity.class).setup();
		lampsTab.resume();
		GridView grid = (GridView) bulbs.findViewById(R.id.gv_bulbs);
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		// Exactly one GATT client is opened on the lamp's device.
		assertEquals(1, shadowOf(lamp.device).getBluetoothGatts().size());
		ArrayList<Bulb> handed = shadowOf(main).getResultIntent().getParcelableArrayListExtra(Bulb.DATA_TAG_PARCEL);
		assertEquals("Kitchen", handed.get(0).mTitle);
	}
}
