/*
 * Packs one lamp's identity and state into a Parcelable Bulb that can travel between activities.
 * The 48-bit mData word holds four 8-bit colour channels in bits 0-31, an 8-bit brightness in bits
 * 32-39 and eight one-bit flags in bits 40-47. Each field is read by masking, then shifting right
 * by its SHIFT constant. The Parcel constructor and writeToParcel must keep the same field order:
 * int, three strings, long.
 */
package com.cynero.inlit;

import android.os.Parcel;
import android.os.Parcelable;

public class Bulb implements Parcelable {
	
	public static final String DATA_TAG_PARCEL = "PARCEL";
	public static final String DATA_TAG_BRIGHT = "BRIGHT";
	
	/**
	 * Covers every bit of the 48-bit layout except bit 46, the MASK_FLAGS_SAVE bit; MASK_FLAGS
	 * leaves out the same bit.
	 */
	public static final long MASK_DATA 			= 0xBFFFFFFFFFFFL;

	public static final long MASK_WRGB_WHITE  	= 0xFF000000L;
	public static final long MASK_WRGB_RED  	= 0x00FF0000L;
	public static final long MASK_WRGB_GREEN   	= 0x0000FF00L;
	public static final long MASK_WRGB_BLUE    	= 0x000000FFL;
	public static final int SHIFT_WRGB_WHITE  	= 24;
	public static final int SHIFT_WRGB_RED  	= 16;
	public static final int SHIFT_WRGB_GREEN 	= 8;
	public static final int SHIFT_WRGB_BLUE  	= 0;
	private static final long MASK_WRGB_CHNL  	= 0xFFL;
	/**
	 * The four channel masks combine to 0xFFFFFFFF, so getColor returns the low 32 bits with
	 * brightness and flags cleared.
	 */
	public static final long MASK_WRGB        	= (MASK_WRGB_WHITE|MASK_WRGB_RED|MASK_WRGB_GREEN|MASK_WRGB_BLUE);
	private static final int SIZE_WRGB_CHNL  	= 8;
	
	public static final long MASK_BRIGHT    	= 0x00FF00000000L;
	public static final int SHIFT_BRIGHT    	= 32;
	private static final long MASK_BRIGHT_CHNL  = 0xFFL;
	private static final int SIZE_BRIGHT_CHNL  	= 8;
	
	public static final long MASK_FLAGS 	  	= 0xBF0000000000L;
	public static final long MASK_FLAGS_POWER 	= 0x010000000000L;
	public static final long MASK_FLAGS_RSRV 	= 0x020000000000L;
	public static final long MASK_FLAGS_RGB  	= 0x040000000000L;
	public static final long MASK_FLAGS_WHITE  	= 0x080000000000L;
	public static final long MASK_FLAGS_CLR  	= 0x100000000000L;
	public static final long MASK_FLAGS_TIMER  	= 0x200000000000L;
	public static final long MASK_FLAGS_SAVE  	= 0x400000000000L;
	public static final long MASK_FLAGS_DIR  	= 0x800000000000L;
		
	public static final int SHIFT_FLAGS_POWER  	= 40;
	public static final int SHIFT_FLAGS_RSRV 	= 41;
	public static final int SHIFT_FLAGS_RGB  	= 42;
	public static final int SHIFT_FLAGS_WHITE  	= 43;
	public static final int SHIFT_FLAGS_CLR  	= 44;
	public static final int SHIFT_FLAGS_TIMER  	= 45;
	public static final int SHIFT_FLAGS_SAVE   	= 46;
	public static final int SHIFT_FLAGS_DIR   	= 47;
		
	private static final long MASK_FLAGS_CHNL  	= 0x1L;
	private static final int SIZE_FLAGS_POWER 	= 1;
	private static final int SIZE_FLAGS_RSRV  	= 1;
	private static final int SIZE_FLAGS_RGB   	= 1;
	private static final int SIZE_FLAGS_WHITE  	= 1;
	private static final int SIZE_FLAGS_CLR  	= 1;
	private static final int SIZE_FLAGS_TIMER  	= 1;
	private static final int SIZE_FLAGS_SAVE  	= 1;
	private static final int SIZE_FLAGS_DIR  	= 1;
	
	public int mPKID = 0;
	public String mHWID = "";
	public String mSWID = "";
	public String mTitle = "";
	public long mData = 0;

	public Bulb(int pkid, String hwid, String swid, String title, long data)
	{
		mPKID = pkid;
		mHWID = hwid;
		mSWID = swid;
		mTitle = title;
		mData = data;
	}
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them; a null string written there
	 * comes back as null.
	 */
	public Bulb(Parcel in) {
		mPKID = in.readInt();
		mHWID = in.readString();
		mSWID = in.readString();
		mTitle = in.readString();
		mData = in.readLong();
	}
	
	// nFormat 0 returns the brightness as a percentage, anything else the raw 0-255 value
	public int getBright(int nFormat) {
		// Masks bits 32-39 and shifts them down, giving a value from 0 to 255.
		int val = (int)((mData & MASK_BRIGHT) >> SHIFT_BRIGHT);
		if (nFormat == 0) {
			// Scales to 0-100 and truncates: a raw 128 gives 128/255*100 = 50.2, returned as 50;
			// 255 gives 100.
			val = (int)(((float)val / 255F) * 100F);
		}
		return val;
	}
	
	public long getColor() {
		return (mData & Bulb.MASK_WRGB);
	}
	
	public boolean getFlagsPower() {
		// 1L << SHIFT_FLAGS_POWER equals MASK_FLAGS_POWER, so this is true exactly when bit 40 is
		// set.
		return (mData & Bulb.MASK_FLAGS_POWER) == 1L << Bulb.SHIFT_FLAGS_POWER;
	}

	/**
	 * Lets Android rebuild a Bulb, or a typed array of them, from a Parcel, as when a Bulb list is
	 * read back from an Intent extra.
	 */
	public static final Parcelable.Creator<Bulb> CREATOR
	        = new Parcelable.Creator<Bulb>() {
	    public Bulb createFromParcel(Parcel in) {
	        return new Bulb(in);
	    }
	
	    public Bulb[] newArray(int size) {
	        return new Bulb[size];
	    }
	};


	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(mPKID);
		out.writeString(mHWID);
		out.writeString(mSWID);
		out.writeString(mTitle);
		out.writeLong(mData);
		
	}
}
