/*
 * Drives ColourActivity, opened from MenuActivity or MusicActivity, against a connected TestLamp.
 * It checks the frames, the service data word, the returned Bulb and the stored row. The
 * Robolectric main looper is idled or advanced so that posted sends reach the lamp before each
 * assertion. The frame and word helpers build the expected bytes, and touchRingAt45 turns the
 * ring's cursor to a known hue.
 */
package com.cynero.inlit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import com.cynero.inlit_BT4.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/** The hue ring drives the connected lamp, and back stores and hands back the lamp, also when opened from Music. */
@RunWith(RobolectricTestRunner.class)
public class ColourActivityTest {

	@Before
	public void setUp() throws Exception {
		TestLamp.reset();
	}

	/**
	 * Each channel is inverted as 255 minus its value, so a full 0xFF channel gives 0, followed by
	 * the given fourth byte and a fixed tail.
	 */
	private static byte[] frame(int rgb, int fourth) {
		return new byte[] {115, (byte) (255 - Color.red(rgb)), (byte) (255 - Color.green(rgb)), (byte) (255 - Color.blue(rgb)), (byte) fourth, 42, 3, 101};
	}

	/**
	 * Uses the same byte order as BolbIntentService: the six low bytes, lowest first.
	 */
	static byte[] word(long data) {
		byte[] b = new byte[6];
		for (int i = 0; i < 6; i++) b[i] = (byte) (data >> (8 * i));
		return b;
	}

	/**
	 * Full saturation and value with alpha 0; only its low 24 RGB bits are compared below.
	 */
	private static final int hue45 = Color.HSVToColor(0, new float[] {45, 1, 1});

	/** A touch up and left of the ring's centre turns the cursor to 45 degrees: hue 45. */
	private static TunerView touchRingAt45(ColourActivity colour) {
		TunerView tuner = (TunerView) colour.findViewById(R.id.tuner_color);
		// The ring measures itself on its first drawing, as on a screen.
		tuner.draw(new Canvas(Bitmap.createBitmap(tuner.getWidth(), tuner.getHeight(), Bitmap.Config.ARGB_8888)));
		long t = SystemClock.uptimeMillis();
		float cx = tuner.getWidth() / 2f, cy = tuner.getHeight() / 2f;
		// A point offset equally left and up from the centre.
		tuner.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx - 50, cy - 50, 0));
		return tuner;
	}

	@Test
	public void ringDrivesLampSwitchTurnsWhiteAndBackStoresLamp() throws Exception {
		TestLamp lamp = TestLamp.connected();
		MenuActivity menu = Robolectric.setupActivity(MenuActivity.class);
		BulbDBManager.openBulbs(menu);
		// Brightness is set to 0xFF in its field and the colour is left black.
		BulbDBManager.insertBulb(new Bulb(0, TestLamp.ADDRESS, "", "Lamp", 0xFFL << Bulb.SHIFT_BRIGHT));
		Bulb picked = BulbDBManager.queryBulb(TestLamp.ADDRESS);
		BulbDBManager.closeBulbs();
		ListView list = (ListView) menu.findViewById(R.id.lv_menu);
		// Row 0 opens Lamps, and the faked result makes the menu keep this lamp, so row 1 opens
		// Colour instead of Lamps.
		list.performItemClick(null, 0, 0);
		shadowOf(menu).receiveResult(shadowOf(menu).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putParcelableArrayListExtra(Bulb.DATA_TAG_PARCEL, new ArrayList<Bulb>(Arrays.asList(picked))));

		list.performItemClick(null, 1, 1);
		Intent colourIntent = shadowOf(menu).getNextStartedActivity();
		ColourActivity colour = Robolectric.buildActivity(ColourActivity.class, colourIntent).setup().get();
		// Idling runs the posted main-thread work that sends the opening frame.
		shadowOf(Looper.getMainLooper()).idle();
		// A black lamp puts the cursor at 90 degrees, which is red.
		assertArrayEquals(frame(Color.RED, 255), lamp.frames.get(lamp.frames.size() - 1));

		assertEquals(45f, touchRingAt45(colour).getCursor(), 0.01f);
		// Advancing the clock 100 ms lets the pending send go out.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertArrayEquals(frame(hue45, 255), lamp.frames.get(lamp.frames.size() - 1));
		lamp.frames.clear();
		// The service's data word has 0x90FF in its top two bytes and the hue's RGB in the low 24
		// bits.
		TestLamp.runServices();
		assertArrayEquals(word(0x90FF00000000L | (hue45 & 0xFFFFFFL)), lamp.frames.get(lamp.frames.size() - 1));

		lamp.frames.clear();
		colour.findViewById(R.id.color_switch).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// The switch sends every channel inverted to 0xFF (-1) with fourth byte 0, and records
		// white as 255 in MainActivity's static field.
		assertArrayEquals(new byte[] {115, -1, -1, -1, 0, 42, 3, 101}, lamp.frames.get(0));
		assertEquals(255, MainActivity.iwhite);

		colour.onBackPressed();
		Intent handed = shadowOf(colour).getResultIntent();
		Bulb back = handed.getParcelableExtra(Bulb.DATA_TAG_PARCEL);
		// The handed-back Bulb and the database row both carry the hue as 24-bit RGB.
		assertEquals(hue45 & 0xFFFFFFL, back.getColor());
		assertEquals(hue45 & 0xFFFFFFL, BulbDBManager.queryBulb(TestLamp.ADDRESS).getColor());
		// Of the two bits in 0xC0000000000, only 0x80000000000 is set after back.
		assertEquals(0x80000000000L, BulbDBManager.queryBulb(TestLamp.ADDRESS).mData & 0xc0000000000L);

		// Passing the result back updates the menu's kept lamp, which row 4 (Timer) then carries.
		shadowOf(menu).receiveResult(colourIntent, Activity.RESULT_OK, handed);
		list.performItemClick(null, 4, 4);
		Bulb kept = shadowOf(menu).getNextStartedActivity().getParcelableExtra(Bulb.DATA_TAG_PARCEL);
		assertEquals(hue45 & 0xFFFFFFL, kept.getColor());
	}

	@Test
	public void colourOpenedFromMusicStoresTheLampAfterLampsHasGone() throws Exception {
		TestLamp.connected();
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		BulbDBManager.openBulbs(main);
		BulbDBManager.insertBulb(new Bulb(0, TestLamp.ADDRESS, "", "Lamp", 0xFFL << Bulb.SHIFT_BRIGHT));
		Bulb picked = BulbDBManager.queryBulb(TestLamp.ADDRESS);
		ActivityController<BulbsActivity> lamps = Robolectric.buildActivity(BulbsActivity.class);
		shadowOf(lamps.get()).setParent(main);
		// Lamps is fully destroyed before Music opens, so Colour must store the lamp without it.
		lamps.setup().pause().stop().destroy();

		MusicActivity music = Robolectric.buildActivity(MusicActivity.class, new Intent().putExtra(Bulb.DATA_TAG_PARCEL, picked)).setup().get();
		music.findViewById(R.id.ib_cfg).performClick();
		// Music's configuration button starts Colour for a result and passes on the lamp it was
		// given.
		Intent colourIntent = shadowOf(music).getNextStartedActivityForResult().intent;
		ColourActivity colour = Robolectric.buildActivity(ColourActivity.class, colourIntent).setup().get();
		touchRingAt45(colour);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		colour.onBackPressed();
		assertEquals(hue45 & 0xFFFFFFL, BulbDBManager.queryBulb(TestLamp.ADDRESS).getColor());
	}

	@Test
	public void darkLampGetsTheLowestBrightness() throws Exception {
		TestLamp lamp = TestLamp.connected();
		Robolectric.buildActivity(ColourActivity.class,
				new Intent().putExtra(Bulb.DATA_TAG_PARCEL, new Bulb(0, TestLamp.ADDRESS, "", "Lamp", 0))).setup();
		shadowOf(Looper.getMainLooper()).idle();
		// Brightness 0 gives HSV value 0.02 rather than 0, with hue 0.
		assertArrayEquals(frame(Color.HSVToColor(0, new float[] {0, 1, 0.02f}), 255), lamp.frames.get(lamp.frames.size() - 1));
	}

	@Test
	public void ringMadeInCodeTakesTheCursor() {
		TunerView tuner = new TunerView(RuntimeEnvironment.getApplication());
		// The view is built with only a context, so init supplies the cursor image and sizes that
		// XML attributes would not.
		tuner.init(R.drawable.color_cursor, 100, 100, 80, 80, 10, 2);
		tuner.layout(0, 0, 200, 200);
		tuner.draw(new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)));
		tuner.setCursor(45);
		// updateView is called directly after setCursor, and the cursor must still read back as
		// 45.
		tuner.updateView();
		assertEquals(45f, tuner.getCursor(), 0.01f);
	}
}
