package com.cynero.inlit;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import com.cynero.inlit_BT4.R;

/**
 * Tab host of the Lamps and Groups screens; both set their result on this activity through
 * getParent(). The colour fields hold the last channel values that ColourActivity sent.
 */
public class MainActivity extends TabActivity {
	/**
	 * These are static, so they outlive this activity and are shared by every screen. After
	 * ColourActivity's white switch, iwhite is 255.
	 */
	public static int ired, igreen, iblue, iwhite;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String[] labels = getResources().getStringArray(R.array.config_tab_text_array);
		TabHost host = getTabHost();
		// Tab order must match the label array: index 0 labels Lamps and index 1 labels Groups.
		host.addTab(host.newTabSpec("bulbs").setIndicator(labels[0])
				.setContent(new Intent(this, BulbsActivity.class)));
		host.addTab(host.newTabSpec("groups").setIndicator(labels[1])
				.setContent(new Intent(this, GroupsActivity.class)));
	}
}
