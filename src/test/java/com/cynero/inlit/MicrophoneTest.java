/*
 * Tests the microphone screen under Robolectric. Audio reads come from a scripted
 * AudioRecordSource, frames the app writes are captured by TestLamp's GATT callback, and the
 * surface view is given a real canvas so drawing runs. One test checks that only a loud read sends
 * a level frame, and that the service command started afterwards writes the same level. Another
 * checks the activity's fft against a pure cosine. A third checks that pressing power after a
 * pause and resume leaves exactly one reader thread, and that pausing ends it.
 */
package com.cynero.inlit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.cynero.inlit_BT4.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A loud microphone input drives the lamp's level; the FFT finds a tone's frequency. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MicrophoneTest.ScreenSurfaceView.class)
public class MicrophoneTest {

	/** Robolectric's surface hands out no canvas; a screen's does. */
	@Implements(SurfaceView.class)
	public static class ScreenSurfaceView extends ShadowSurfaceView {
		/**
		 * Volatile so the test thread sees increments made on whichever thread locks the canvas.
		 */
		static volatile int frames = 0;

		@Implementation
		protected SurfaceHolder getHolder() {
			return new ShadowSurfaceView.FakeSurfaceHolder() {
				@Override
				public Canvas lockCanvas(Rect dirty) {
					frames++;
					// Each lock gets a fresh bitmap sized to the dirty rectangle, so a null
					// rectangle would throw here.
					return new Canvas(Bitmap.createBitmap(dirty.width(), dirty.height(), Bitmap.Config.ARGB_8888));
				}
			};
		}
	}

	@Before
	public void setUp() throws Exception {
		TestLamp.reset();
	}

	@Test
	public void loudInputSendsLevelQuietInputNothing() throws Exception {
		TestLamp lamp = TestLamp.connected();
		// A quiet read, then a loud one, then silence.
		final short[] levels = {100, 1500};
		// Each read fills the whole requested slice with one value. The reads counter picks 100
		// for the first read, 1500 for the second and 0 from then on.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			int reads = 0;
			@Override
			public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
				Arrays.fill(audioData, offsetInShorts, offsetInShorts + sizeInShorts, reads < levels.length ? levels[reads] : 0);
				reads++;
				return sizeInShorts;
			}
		});
		MicrophoneActivity mic = Robolectric.setupActivity(MicrophoneActivity.class);
		mic.findViewById(R.id.ib_power).performClick();
		// Polls up to 100 times at 20 ms each, about 2 s, until the first frame arrives. The
		// following sleeps leave time for later reads before and after the back press, so the size
		// check below would catch an extra frame.
		for (int i = 0; i < 100 && lamp.frames.isEmpty(); i++) Thread.sleep(20);
		Thread.sleep(100);
		mic.onBackPressed();
		Thread.sleep(100);

		// mean power 1500^2 gives level (2250 - 51) / 10 = 219
		assertEquals(1, lamp.frames.size());
		assertTrue(ScreenSurfaceView.frames > 0);
		// The third and fourth bytes are 255 minus the level 219.
		assertArrayEquals(new byte[] {115, -1, (byte) (255 - 219), (byte) (255 - 219), -1, 42, 3, 101}, lamp.frames.get(0));
		// Runs the commands the screen started; their write becomes the second recorded frame,
		// with the level 219 in its first byte.
		TestLamp.runServices();
		assertArrayEquals(new byte[] {(byte) 219, 0, 0, 0, 0, (byte) 0x91}, lamp.frames.get(1));
	}

	@Test
	public void fftPutsToneInItsBin() {
		MicrophoneActivity mic = Robolectric.buildActivity(MicrophoneActivity.class).get();
		Complex[] x = new Complex[256];
		// 256 samples of a cosine with exactly 8 periods and amplitude 1000. The expected 128000
		// in bin 8 is N/2 times the amplitude, 128 × 1000. The search below covers only bins 0 to
		// 127, which leaves out the mirror image at bin 248.
		for (int n = 0; n < x.length; n++) x[n] = new Complex(1000 * Math.cos(2 * Math.PI * 8 * n / 256));
		mic.fft(x, 256);
		int peak = 0;
		for (int k = 0; k < 128; k++) if (x[k].getIntValue() > x[peak].getIntValue()) peak = k;
		assertEquals(8, peak);
		assertEquals(128000, x[8].getIntValue(), 2);
		// The tone falls exactly on bin 8, so its neighbour must stay within 2 of zero.
		assertEquals(0, x[9].getIntValue(), 2);
	}

	private static List<Thread> readers() {
		List<Thread> readers = new ArrayList<Thread>();
		// Scans every live thread in the JVM for the activity's RecordThread type.
		for (Thread t : Thread.getAllStackTraces().keySet()) if (t instanceof MicrophoneActivity.RecordThread && t.isAlive()) readers.add(t);
		return readers;
	}

	@Test
	public void powerAfterComingBackRecordsOnceAndPauseEndsTheReader() throws Exception {
		TestLamp lamp = TestLamp.connected();
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
				Arrays.fill(audioData, offsetInShorts, offsetInShorts + sizeInShorts, (short) 1500);
				return sizeInShorts;
			}
		});
		ActivityController<MicrophoneActivity> controller = Robolectric.buildActivity(MicrophoneActivity.class).setup();
		// A pause and resume before the first press covers the screen coming back to the front.
		controller.pause().resume();
		MicrophoneActivity mic = controller.get();
		try {
			mic.findViewById(R.id.ib_power).performClick();
			// Two presses in a row must still leave exactly one live reader, as checked below.
			mic.findViewById(R.id.ib_power).performClick();
			for (int i = 0; i < 100 && lamp.frames.isEmpty(); i++) Thread.sleep(20);
			assertFalse(lamp.frames.isEmpty());
			List<Thread> running = readers();
			assertEquals(1, running.size());

			controller.pause();
			// Waits up to 2 s for the reader to end after the pause.
			running.get(0).join(2000);
			assertFalse(running.get(0).isAlive());
		} finally {
			// Clears the activity's static recording flag even when an assertion fails, since
			// statics outlive the test.
			MicrophoneActivity.isRecording = false;
		}
	}
}
