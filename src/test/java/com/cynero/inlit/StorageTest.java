/*
 * Tests the app's database storage under Robolectric. One test takes BulbDBManager through open,
 * insert, query, list, update, delete and close. Another round-trips a Bulb through a Parcel and
 * reads its packed mData fields. A third checks that AiDianTableHelper keeps a single account row,
 * which a second add overwrites. setUp clears the manager's statics so each test opens its
 * database afresh.
 */
package com.cynero.inlit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

/** Lamp storage in Bulbs.db, the Bulb record, and the one-row account table. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {

	/**
	 * The Robolectric application, used as the context for both databases.
	 */
	private Context context;

	@Before
	public void setUp() throws Exception {
		TestLamp.reset();
		context = RuntimeEnvironment.getApplication();
	}

	@Test
	public void bulbsAreStoredFoundListedUpdatedAndDeleted() {
		BulbDBManager.openBulbs(context);
		// Brightness sits in mData at SHIFT_BRIGHT. 0x33 is 51 and is listed as 20, and 0xFF as
		// 100, which fits a percentage of 255: 51 × 100 / 255 = 20.
		BulbDBManager.insertBulb(new Bulb(0, "AA:00:00:00:00:01", "", "One", 0x33L << Bulb.SHIFT_BRIGHT));
		BulbDBManager.insertBulb(new Bulb(0, "AA:00:00:00:00:02", "", "Two", 0));

		Bulb one = BulbDBManager.queryBulb("AA:00:00:00:00:01");
		assertEquals("One", one.mTitle);
		// An unknown address gives null.
		assertNull(BulbDBManager.queryBulb("AA:00:00:00:00:09"));
		assertEquals(2, BulbDBManager.queryAll().size());
		List<Map<String, Object>> rows = BulbDBManager.getBulbs();
		assertEquals(20, rows.get(0).get(Bulb.DATA_TAG_BRIGHT));

		one.mTitle = "Renamed";
		one.mData = 0xFFL << Bulb.SHIFT_BRIGHT;
		BulbDBManager.updateBulb(one);
		assertEquals("Renamed", BulbDBManager.queryBulb("AA:00:00:00:00:01").mTitle);
		// The list handed out earlier is refilled in place.
		assertEquals(100, BulbDBManager.getBulbs().get(0).get(Bulb.DATA_TAG_BRIGHT));
		// rows was fetched before the update, yet it shows the new value.
		assertEquals(100, rows.get(0).get(Bulb.DATA_TAG_BRIGHT));

		BulbDBManager.deleteBulb(one);
		assertNull(BulbDBManager.queryBulb("AA:00:00:00:00:01"));
		assertEquals(1, BulbDBManager.queryAll().size());

		// Closed, every call does nothing.
		BulbDBManager.closeBulbs();
		assertTrue(BulbDBManager.queryAll().isEmpty());
		assertNull(BulbDBManager.queryBulb("AA:00:00:00:00:02"));
	}

	@Test
	public void bulbSurvivesParcelAndReadsItsBitFields() {
		Bulb bulb = new Bulb(7, "AA:00:00:00:00:01", "sw", "Lamp",
				Bulb.MASK_FLAGS_POWER | (0x80L << Bulb.SHIFT_BRIGHT) | 0x11223344L);
		Parcel parcel = Parcel.obtain();
		bulb.writeToParcel(parcel, 0);
		// Rewinds the parcel so reading starts where writing began.
		parcel.setDataPosition(0);
		Bulb copy = Bulb.CREATOR.createFromParcel(parcel);
		assertEquals(7, copy.mPKID);
		assertEquals("sw", copy.mSWID);
		assertEquals("Lamp", copy.mTitle);
		assertEquals(bulb.mData, copy.mData);

		// getBright(0) gives 50 for 0x80, since 128 × 100 / 255 rounds down to 50. getBright(1)
		// returns the raw 0x80.
		assertEquals(50, copy.getBright(0));
		assertEquals(0x80, copy.getBright(1));
		assertEquals(0x11223344L, copy.getColor());
		assertTrue(copy.getFlagsPower());
		copy.mData &= ~Bulb.MASK_FLAGS_POWER;
		copy.mData |= Bulb.MASK_FLAGS_RGB;
		// Clearing the power bit turns the flag off even with the RGB bit set, so the two are
		// separate bits.
		assertFalse(copy.getFlagsPower());
	}

	@Test
	public void accountRowIsInsertedOnceThenUpdated() {
		assertTrue(AiDianTableHelper.queryAiDian(context).isEmpty());
		AiDianTableHelper.addAiDianData(context, "ann", "pw", 5L, "m1", "mp");
		// The second add uses apostrophes in the name and password. They come back intact, and the
		// uid stays 1 because the row is replaced rather than added.
		AiDianTableHelper.addAiDianData(context, "O'Brien", "p'w", 9L, "m2", "mp2");

		List<AiDian> rows = AiDianTableHelper.queryAiDian(context);
		assertEquals(1, rows.size());
		AiDian row = rows.get(0);
		assertEquals(1, row.getUid());
		assertEquals("O'Brien", row.getName());
		assertEquals("p'w", row.getPwd());
		assertEquals(9L, row.getColors_id());
		assertEquals("m2", row.getMec_id());
		assertEquals("mp2", row.getMec_pwd());
	}
}
