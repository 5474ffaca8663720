/*
 * Starts the menu screen under Robolectric and checks that its list shows six rows with the
 * expected labels in order. It then clicks each row that should open another screen and checks
 * which activity the click started.
 */
package com.cynero.inlit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.cynero.inlit_BT4.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The launcher lists the functions, and each row opens its screen. */
@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {

	@Test
	public void menuListsFunctionsAndOpensTheirScreens() {
		MenuActivity menu = Robolectric.setupActivity(MenuActivity.class);
		ListView list = (ListView) menu.findViewById(R.id.lv_menu);
		assertEquals(6, list.getCount());
		String[] texts = {"Lamps", "Colour", "Music", "Microphone", "Timer", "Devices"};
		for (int i = 0; i < texts.length; i++) {
			android.view.View row = list.getAdapter().getView(i, null, list);
			assertEquals(texts[i], ((TextView) row.findViewById(R.id.tv1)).getText().toString());
		}
		// A null entry marks a row whose target is not checked here. Those rows are skipped, so
		// only the Lamps, Microphone and Devices clicks are verified.
		Class<?>[] opened = {MainActivity.class, null, null, MicrophoneActivity.class, null, DevsActivity.class};
		for (int i = 0; i < opened.length; i++) {
			if (opened[i] == null) continue;
			list.performItemClick(null, i, i);
			// One started intent is consumed per click, so each assertion sees the activity that
			// this click started. A row that started nothing would leave next null, and
			// getComponent would then throw.
			Intent next = shadowOf(menu).getNextStartedActivity();
			assertEquals(opened[i].getName(), next.getComponent().getClassName());
		}
	}
}
