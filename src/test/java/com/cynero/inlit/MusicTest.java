/*
 * Tests the music screens under Robolectric. A provider registered under the media authority
 * serves three songs, and ShadowMediaPlayer is given each song's length. TestLamp.runServices runs
 * the commands the screens send to MusicIntentService or BolbIntentService. The results are read
 * back by reflection from that service's statics: the player, the visualizer, the playlist, the
 * current index, the mode and the state. setUp clears those statics because they survive from one
 * test to the next.
 */
package com.cynero.inlit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.cynero.inlit_BT4.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The playlist, the player controls, the visualizer, and the add-songs screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MusicTest.DeviceVisualizer.class)
public class MusicTest {

	/** Robolectric leaves the capture limits unset; these are a device's. */
	@Implements(Visualizer.class)
	public static class DeviceVisualizer extends ShadowVisualizer {
		@Implementation
		protected static int[] getCaptureSizeRange() {
			return new int[] {128, 1024};
		}

		@Implementation
		protected static int getMaxCaptureRate() {
			// The Visualizer API gives capture rates in milliHertz, so 20000 means 20 captures per
			// second.
			return 20000;
		}
	}

	/** The device's audio, as MediaStore would list it. */
	public static class Songs extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Projection, selection and order are ignored, so every query gets all three rows in
			// this order.
			MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Audio.Media.TITLE,
					MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.DATA});
			cursor.addRow(new Object[] {"Alpha", "Ann", 180000, "/music/a.mp3"});
			// 3725000 ms is 1 h 2 min 5 s, which the add-songs row shows as 01:02:05.
			cursor.addRow(new Object[] {"Beta", "Bob", 3725000, "/music/b.mp3"});
			cursor.addRow(new Object[] {"Gamma", "Cy", 60000, "/music/c.mp3"});
			return cursor;
		}
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Before
	public void setUp() throws Exception {
		TestLamp.reset();
		// The player objects and the playlist are nulled, and the index, mode and state are set to
		// zero, so each test starts with an idle service.
		for (String name : new String[] {"m_MPMediaPlayer", "m_VVisualizer", "m_EEqualizer", "m_LList"}) {
			TestLamp.setStatic(MusicIntentService.class, name, null);
		}
		for (String name : new String[] {"m_iSrc", "m_iMode", "m_iState"}) {
			TestLamp.setStatic(MusicIntentService.class, name, 0);
		}
		// Registered under the media authority that MediaStore URIs use, so the screens' queries
		// reach this provider.
		ShadowContentResolver.registerProviderInternal("media", new Songs());
		for (String path : new String[] {"/music/a.mp3", "/music/b.mp3", "/music/c.mp3"}) {
			// Each path is given a 180000 ms duration, which the play screen later shows as
			// 00:03:00.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(180000, 0));
		}
	}

	/**
	 * Reads a private static of MusicIntentService through reflection.
	 */
	private static Object serviceStatic(String name) throws Exception {
		Field f = MusicIntentService.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	private static int drawn(Activity activity, int id) {
		// Gives the drawable resource the button shows now, so icon changes can be checked by
		// resource id.
		return shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void addSongsReturnsOnlyCheckedOnes() {
		MListActivity mlist = Robolectric.setupActivity(MListActivity.class);
		ListView list = (ListView) mlist.findViewById(R.id.lv_mList_list);
		assertEquals(3, list.getCount());
		assertEquals("01:02:05", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.tv3)).getText().toString());
		list.performItemClick(null, 0, 0);
		list.performItemClick(null, 2, 2);
		// Clicking row 0 a second time unchecks it, so only row 2 stays checked.
		list.performItemClick(null, 0, 0);
		mlist.findViewById(R.id.ib_mlist_add).performClick();

		assertEquals(Activity.RESULT_OK, shadowOf(mlist).getResultCode());
		// The result is a list of row maps keyed by column name; _data is MediaStore's file path
		// column.
		List<Map<String, Object>> picked = (List<Map<String, Object>>) shadowOf(mlist).getResultIntent().getSerializableExtra("PLAYLIST");
		assertEquals(1, picked.size());
		assertEquals("/music/c.mp3", picked.get(0).get("_data"));
	}

	@Test
	public void playlistAndControlsDriveThePlayer() throws Exception {
		MusicActivity music = Robolectric.buildActivity(MusicActivity.class,
				new Intent().putExtra(Bulb.DATA_TAG_PARCEL, new Bulb(1, TestLamp.ADDRESS, "", "Lamp", 0))).setup().get();
		TestLamp.runServices();
		// The second run handles commands started by main-thread work that the first run's idle
		// let through.
		TestLamp.runServices();

		music.findViewById(R.id.ib_list).performClick();
		music.findViewById(R.id.ib_plist_edit).performClick();
		music.findViewById(R.id.ib_plist_add).performClick();
		// The add button starts MListActivity for a result. Its intent is reused both to build
		// that screen and to deliver the result back.
		Intent addIntent = shadowOf(music).getNextStartedActivityForResult().intent;
		MListActivity mlist = Robolectric.buildActivity(MListActivity.class, addIntent).setup().get();
		ListView songs = (ListView) mlist.findViewById(R.id.lv_mList_list);
		for (int i = 0; i < 3; i++) songs.performItemClick(null, i, i);
		mlist.findViewById(R.id.ib_mlist_add).performClick();
		// The result reaches the screen's onActivityResult, and the following service run hands
		// the new list to the service.
		shadowOf(music).receiveResult(addIntent, Activity.RESULT_OK, shadowOf(mlist).getResultIntent());
		TestLamp.runServices();
		ListView playlist = (ListView) music.findViewById(R.id.lv_PList_list);
		assertEquals(3, playlist.getCount());
		assertEquals(3, ((List<?>) serviceStatic("m_LList")).size());

		music.findViewById(R.id.ib_play).performClick();
		TestLamp.runServices();
		TestLamp.runServices();
		// The index and state are only checked after two service runs, so commands started during
		// the first run are handled too.
		assertEquals(MusicIntentService.STATE_STARTED, serviceStatic("m_iState"));
		assertEquals(R.drawable.music_pause, drawn(music, R.id.ib_play));
		assertEquals("00:03:00", text(music, R.id.tv_play_duration));

		music.findViewById(R.id.ib_next).performClick();
		TestLamp.runServices();
		assertEquals(1, serviceStatic("m_iSrc"));
		music.findViewById(R.id.ib_prev).performClick();
		// Next moves from song 0 to 1, and two previous presses go 1 to 0 and then wrap to 2, the
		// last song.
		music.findViewById(R.id.ib_prev).performClick();
		TestLamp.runServices();
		assertEquals(2, serviceStatic("m_iSrc"));
		assertEquals(MusicIntentService.STATE_STARTED, serviceStatic("m_iState"));

		music.findViewById(R.id.ib_mode).performClick();
		TestLamp.runServices();
		assertEquals(R.drawable.music_rpt, drawn(music, R.id.ib_mode));
		assertEquals(MusicIntentService.MODE_REPEAT_ALL, serviceStatic("m_iMode"));

		// Shuffle sends the new order; the playing song keeps playing at its new place.
		music.findViewById(R.id.ib_rdm).performClick();
		TestLamp.runServices();
		List<Map<String, Object>> order = (List<Map<String, Object>>) serviceStatic("m_LList");
		// After the shuffle, m_iSrc must still point at c.mp3, the song that was playing at index
		// 2.
		assertEquals("/music/c.mp3", order.get((Integer) serviceStatic("m_iSrc")).get("_data"));

		// A second play press pauses, and the button goes back to the play icon.
		music.findViewById(R.id.ib_play).performClick();
		TestLamp.runServices();
		TestLamp.runServices();
		assertEquals(MusicIntentService.STATE_PAUSED, serviceStatic("m_iState"));
		assertEquals(R.drawable.music_play, drawn(music, R.id.ib_play));

		// In edit mode every row starts checked; unchecking one and removing keeps just that one.
		playlist.performItemClick(null, 0, 0);
		// Read before the removal, since afterwards the adapter holds only the kept row.
		Object kept = ((Map<?, ?>) playlist.getAdapter().getItem(0)).get("_data");
		music.findViewById(R.id.ib_plist_rmv).performClick();
		TestLamp.runServices();
		assertEquals(1, playlist.getCount());
		assertEquals(kept, ((List<Map<String, Object>>) serviceStatic("m_LList")).get(0).get("_data"));

		// Music opened again shows the service's list, laid out before the track info comes.
		MusicActivity again = Robolectric.buildActivity(MusicActivity.class).setup().get();
		again.findViewById(R.id.ib_list).performClick();
		TestLamp.runServices();
		// Advancing the clock 50 ms runs the delayed main-thread work, so the list is filled
		// before the count is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		assertEquals(1, ((ListView) again.findViewById(R.id.lv_PList_list)).getCount());
	}

	@Test
	public void seekBarDragSeeksThePlayer() throws Exception {
		Map<String, Object> song = new HashMap<String, Object>();
		song.put("_data", "/music/a.mp3");
		// Seeds a one-song playlist straight into the service static, skipping the add flow.
		TestLamp.setStatic(MusicIntentService.class, "m_LList", new ArrayList<Map<String, Object>>(Arrays.asList(song)));
		MusicActivity music = Robolectric.buildActivity(MusicActivity.class).setup().get();
		SeekBarView seek = (SeekBarView) music.findViewById(R.id.sbv_play_seekbar);
		float left = music.getResources().getDimension(R.dimen.activity_horizontal_margin);
		// The track excludes a margin on each side, and the touch x positions are measured from
		// the left margin.
		float track = seek.getWidth() - 2 * left;
		long t = android.os.SystemClock.uptimeMillis();
		seek.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, left, 5, 0));
		seek.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_MOVE, left + track / 4, 5, 0));
		// A quarter of the track maps to 250, and half the track to the 500 expected in the seek
		// command below.
		assertEquals(250f, seek.getCursor(), 0.5f);
		assertEquals("00:00:00", text(music, R.id.tv_play_cur_pos));
		seek.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_UP, left + track / 2, 5, 0));
		Intent sent = null, next;
		while ((next = shadowOf(music).getNextStartedService()) != null) sent = next;
		// The seek command travels inside the started intent under EXTRA_ORIGIN_INTENT, so it is
		// unwrapped here.
		Intent seekCommand = sent.getParcelableExtra("EXTRA_ORIGIN_INTENT");
		assertEquals("ACTION_SEEK", seekCommand.getAction());
		assertEquals(500, seekCommand.getIntExtra("EXTRA_SEEK_TO", -1));
		// A seek from idle prepares the song and seeks it without a pause, which a prepared player refuses.
		Robolectric.buildService(MusicIntentService.class, sent).create().get().onHandleIntent(sent);
		assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf((MediaPlayer) serviceStatic("m_MPMediaPlayer")).getState());
	}

	/**
	 * Native graphics mode makes bitmaps hold real pixels, so getPixel below reads what draw
	 * painted.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void fftCaptureDrawsBarsAndSendsColourFrameAndDataWord() throws Exception {
		TestLamp lamp = TestLamp.connected();
		MusicActivity music = Robolectric.buildActivity(MusicActivity.class).setup().get();
		TestLamp.runServices();
		Visualizer visualizer = (Visualizer) serviceStatic("m_VVisualizer");
		assertNotNull(visualizer);
		visualizer.setEnabled(true); // as playing does
		// Every FFT byte stays zero except fft[20], which is 60.
		shadowOf(visualizer).setSource(new ShadowVisualizer.VisualizerSource() {
			@Override public int getFft(byte[] fft) {
				fft[20] = 60;
				return Visualizer.SUCCESS;
			}
		});
		shadowOf(visualizer).triggerDataCapture();
		assertEquals(1, lamp.frames.size());
		// 0x5B is 91 and 0x52 is 82, so the two colour bytes here match the low fields of the data
		// word below.
		assertArrayEquals(new byte[] {'s', (byte) (255 - 91), (byte) (255 - 82), -1, -1, '*', 3, 'e'}, lamp.frames.get(0));
		assertEquals(0x91000052005BL, HistVisualizerView.m_lCurData);
		// This capture's data word reaches the lamp through BolbIntentService.
		TestLamp.runServices();
		// ColourActivityTest.word builds the frame bytes expected for a data word.
		assertArrayEquals(ColourActivityTest.word(0x91000052005BL), lamp.frames.get(1));

		// The view measures itself on its first drawing; the next capture's bars fit it.
		HistVisualizerView hist = (HistVisualizerView) music.findViewById(R.id.hvv_hist);
		Bitmap screen = Bitmap.createBitmap(hist.getWidth(), hist.getHeight(), Bitmap.Config.ARGB_8888);
		hist.draw(new Canvas(screen));
		shadowOf(visualizer).triggerDataCapture();
		hist.draw(new Canvas(screen));
		// The width splits into 64 slots, one per bar. Pixels are sampled at the middle of slots 9
		// and 10, 5 px above two-thirds of the height: slot 9 must stay black and slot 10 must
		// have red 0xe5.
		float slot = hist.getWidth() / 64f;
		int y = hist.getHeight() * 2 / 3 - 5;
		assertEquals(Color.BLACK, screen.getPixel((int) (9 * slot + slot / 2), y));
		assertEquals(0xe5, Color.red(screen.getPixel((int) (10 * slot + slot / 2), y)));

		// A quieter capture's colour comes from its own loudest bin.
		shadowOf(visualizer).setSource(new ShadowVisualizer.VisualizerSource() {
			@Override public int getFft(byte[] fft) {
				fft[10] = 55;
				return Visualizer.SUCCESS;
			}
		});
		shadowOf(visualizer).triggerDataCapture();
		// The colour byte is now 255 minus 55, taken from fft[10] instead of the earlier 60.
		assertEquals((byte) (255 - 55), lamp.frames.get(lamp.frames.size() - 1)[1]);

		// A visualizer made in code takes a capture too.
		new HistVisualizerView(music).updateView(new int[64]);
	}
}
