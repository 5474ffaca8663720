/*
 * Checks DevsActivity's two exits under Robolectric: confirm sends the typed SSID and password as
 * raw frames and finishes with RESULT_OK, while close finishes with RESULT_CANCELED.
 */
package com.cynero.inlit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.cynero.inlit_BT4.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The Wi-Fi page sends the typed router settings to the lamp and closes when they are sent. */
@RunWith(RobolectricTestRunner.class)
public class DevsActivityTest {

	@Before
	public void setUp() throws Exception {
		TestLamp.reset();
	}

	@Test
	public void confirmSendsTypedSettingsAndClosesWithOk() throws Exception {
		TestLamp lamp = TestLamp.connected();
		DevsActivity devs = Robolectric.setupActivity(DevsActivity.class);
		((EditText) devs.findViewById(R.id.et_ssid)).setText("HomeNet");
		((EditText) devs.findViewById(R.id.et_pswd)).setText("s3cret!");
		devs.findViewById(R.id.b_confirm).performClick();
		// The settings travel through a started service, which runs only when called here.
		TestLamp.runServices();

		// Exactly two frames, SSID first, each holding the string's bytes with nothing added.
		assertEquals(2, lamp.frames.size());
		assertArrayEquals("HomeNet".getBytes(), lamp.frames.get(0));
		assertArrayEquals("s3cret!".getBytes(), lamp.frames.get(1));
		assertTrue(devs.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(devs).getResultCode());
	}

	@Test
	public void closeCancels() {
		DevsActivity devs = Robolectric.setupActivity(DevsActivity.class);
		// No lamp is connected here, and the close path needs none.
		devs.findViewById(R.id.ib_close).performClick();
		assertTrue(devs.isFinishing());
		// Close sets RESULT_CANCELED rather than leaving the result unset.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(devs).getResultCode());
	}
}
