package com.cynero.inlit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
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

/** J4: the Groups tab opens New group, which lists the stored lamps to check and keeps the checked. */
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
		BulbDBManager.insertBulb(new Bulb(0, "AA:BB:CC:DD:EE:01", "", "Hall", 0xFFL << Bulb.SHIFT_BRIGHT));
		BulbDBManager.insertBulb(new Bulb(0, "AA:BB:CC:DD:EE:02", "", "Desk", 0));
		ActivityController<GroupsActivity> controller = Robolectric.buildActivity(GroupsActivity.class);
		shadowOf(controller.get()).setParent(main);
		GroupsActivity groups = controller.setup().get();

		groups.findViewById(R.id.ib_bulb_add).performClick();
		Intent started = shadowOf(groups).getNextStartedActivityForResult().intent;
		assertEquals(GroupNewActivity.class.getName(), started.getComponent().getClassName());
		GroupNewActivity newGroup = Robolectric.buildActivity(GroupNewActivity.class, started).setup().get();
		ListView list = (ListView) newGroup.findViewById(R.id.lv_groupdev_list);
		assertEquals(2, list.getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("AA:BB:CC:DD:EE:01", ((TextView) row.findViewById(R.id.tv1)).getText().toString());
		assertEquals("Hall", ((TextView) row.findViewById(R.id.tv2)).getText().toString());
		assertEquals("100%", ((TextView) row.findViewById(R.id.tv3)).getText().toString());

		list.performItemClick(null, 1, 1);
		list.performItemClick(null, 0, 0);
		list.performItemClick(null, 0, 0);
		row = list.getAdapter().getView(1, null, list);
		assertEquals(R.drawable.music_list_sel, shadowOf(((ImageView) row.findViewById(R.id.iv1)).getDrawable()).getCreatedFromResId());

		newGroup.findViewById(R.id.ib_groupdev_ok).performClick();
		assertEquals(1, list.getAdapter().getCount());
		row = list.getAdapter().getView(0, null, list);
		assertEquals("Desk", ((TextView) row.findViewById(R.id.tv2)).getText().toString());
		assertTrue(newGroup.isFinishing());

		groups.findViewById(R.id.ib_menu).performClick();
		assertTrue(main.isFinishing());
	}
}
