/*
 * Runs AlarmActivity under Robolectric against a connected TestLamp and checks, frame by frame,
 * what reaches the lamp. Each step clears the recorded frames, triggers the screen, then runs the
 * started services before asserting. The bcd helper builds the expected hour and minute bytes.
 */
package com.cynero.inlit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;
import android.widget.TimePicker;

import com.cynero.inlit_BT4.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;

/** The timer screen syncs the lamp's clock and sends the on/off times from its pickers. */
@RunWith(RobolectricTestRunner.class)
public class AlarmActivityTest {

	@Before
	public void setUp() throws Exception {
		TestLamp.reset();
	}

	/**
	 * Tens go in the high nibble: 21 gives 2*16+1 = 0x21, which matches the hex literals below.
	 */
	private static byte bcd(int value) {
		return (byte) (value / 10 * 16 + value % 10);
	}

	@Test
	public void openingSyncsClockAndButtonsSendPickedTimes() throws Exception {
		TestLamp lamp = TestLamp.connected();
		AlarmActivity alarm = Robolectric.buildActivity(AlarmActivity.class,
				new Intent().putExtra(Bulb.DATA_TAG_PARCEL, new Bulb(1, TestLamp.ADDRESS, "", "Lamp", 0))).setup().get();
		// Taken right after setup to rebuild the hour and minute that the clock frame should
		// carry.
		String now = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis()));
		// Opening the screen only starts services, and their frames are recorded once the services
		// are run here.
		TestLamp.runServices();
		assertEquals(3, lamp.frames.size());
		assertArrayEquals(new byte[] {'i', 't', 'x', 'x', 'x', (byte) 160}, lamp.frames.get(0));
		// The second frame carries the device clock's hour and minute in BCD.
		assertArrayEquals(new byte[] {20, 1, 1, bcd(Integer.parseInt(now.substring(8, 10))), bcd(Integer.parseInt(now.substring(10, 12))), 0}, lamp.frames.get(1));
		assertArrayEquals(new byte[] {20, 1, 1, 'x', 'x', 'x'}, lamp.frames.get(2));

		TimePicker on = (TimePicker) alarm.findViewById(R.id.timePickerOn);
		on.setCurrentHour(7);
		on.setCurrentMinute(5);
		TimePicker off = (TimePicker) alarm.findViewById(R.id.timePickerOff);
		off.setCurrentHour(21);
		off.setCurrentMinute(30);

		// Cleared so each button's frames are counted from zero.
		lamp.frames.clear();
		// The button with Off in its id sends the frame beginning 'a','n', then the on-picker
		// time, then a frame of all 0xFF bytes.
		alarm.findViewById(R.id.imageButtonAlarmOff).performClick();
		TestLamp.runServices();
		assertEquals(3, lamp.frames.size());
		assertArrayEquals(new byte[] {'a', 'n', 0, 1, 'x', (byte) 160}, lamp.frames.get(0));
		// 7 and 5 become BCD 0x07 and 0x05.
		assertArrayEquals(new byte[] {20, 1, 1, 0x07, 0x05, 0}, lamp.frames.get(1));
		assertArrayEquals(new byte[] {-1, -1, -1, -1, -1, -1}, lamp.frames.get(2));

		lamp.frames.clear();
		alarm.findViewById(R.id.imageButtonAlarmOn).performClick();
		TestLamp.runServices();
		// This button sends only two frames, with no all-0xFF frame after the time.
		assertEquals(2, lamp.frames.size());
		assertArrayEquals(new byte[] {'a', 'f', 0, 1, 'x', (byte) 160}, lamp.frames.get(0));
		// 21:30 becomes BCD 0x21 0x30.
		assertArrayEquals(new byte[] {20, 1, 1, 0x21, 0x30, 0}, lamp.frames.get(1));
		String shown = ((TextView) alarm.findViewById(R.id.textView2)).getText().toString();
		// Minutes are shown without a leading zero, so 7:05 reads 7:5.
		assertTrue(shown.contains("7:5") && shown.contains("21:30"));
	}

	@Test
	public void openedWithoutALampSendsNothing() {
		AlarmActivity alarm = Robolectric.buildActivity(AlarmActivity.class).setup().get();
		// Without a lamp in the intent, not a single service is started.
		assertNull(shadowOf(alarm).getNextStartedService());
	}
}
