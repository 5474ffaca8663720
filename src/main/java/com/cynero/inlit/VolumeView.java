/*
 * Draws a volume arc over a ruler image, in a layout that also holds three text views. The
 * constructor adds the ruler, sets up a stroke paint and loads default geometry through init. The
 * first onDraw, while the bulb size is still -1, measures the view and the ruler, converts the
 * track geometry to on-screen size, finds the text views and calls invalidate. Later draws read
 * the volume text and draw the arc. Calling init again resets the -1 pair, so the next draw
 * measures again.
 */
package com.cynero.inlit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cynero.inlit_BT4.R;

public class VolumeView extends RelativeLayout {

	private final static String TAG = "Bulb";
	
	private float mRulerWidthDp;
	private float mRulerHeightDp;
	/**
	 * Sizes in the ruler bitmap's own pixels, as passed to init; the matching Dp fields hold the
	 * sizes measured on screen.
	 */
	private float mRulerWidthPx;
	private float mRulerHeightPx;
	private float mImgScaleRatio;
	private float mTrackWidthPx;
	private float mTrackHeightPx;
	private float mTrackWidthDp;
	private float mTrackHeightDp;
	private float mTrackEdgeSizePx;
	private float mTrackRidgeSizePx;
	private float mTrackEdgeSizeDp;
	private float mTrackRidgeSizeDp;
	
	// Ruler image
	private ImageView mRuler = null;

	/**
	 * -1 marks the geometry as not yet measured; init resets this pair and onDraw tests it.
	 */
	private float mBulbWidthDp = -1;
	private float mBulbHeightDp = -1;
	
	private Paint mPaintT;
	private RectF mOval;
	private TextView mTVVol;
	private TextView mTVTitle;
	private TextView mTVAddr;
	
	public VolumeView(Context context) {
		this(context, null);
	}

	public VolumeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Log.d(TAG, "Bulb");
		// create ruler
        mRuler = new ImageView(context);
        mRuler.setImageResource(R.drawable.bulb_ruler);
        addView(mRuler);
        
        mPaintT = new Paint();
        mPaintT.setAntiAlias(true);
        mPaintT.setDither(true);
        mPaintT.setStrokeJoin(Paint.Join.ROUND);
        mPaintT.setStrokeCap(Paint.Cap.SQUARE);
        mPaintT.setColor(Color.argb(0xbb, 0x11, 0x55, 0xaa));
        mPaintT.setStyle(Paint.Style.STROKE);
        mOval = new RectF();
        
        // Default ruler and track sizes in bitmap pixels; a later init call replaces them.
        init(20, 20, 200, 200, 26, 8);
	}

	public void init(float widthOfRuler, float heightOfRuler,
			float widthOfTrack, float heightOfTrack, float sizeOfTrackEdge,
			float sizeOfTrackRidge) {
		
		mRulerWidthPx = widthOfRuler;
		mRulerHeightPx = heightOfRuler;
		
		mTrackWidthPx = widthOfTrack;
		mTrackHeightPx = heightOfTrack;
		mTrackEdgeSizePx = sizeOfTrackEdge;
		mTrackRidgeSizePx = sizeOfTrackRidge;
		
		mBulbWidthDp = -1;
		mBulbHeightDp = -1;
	}
	

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Log.d(TAG, "onDraw");
		if (-1 == mBulbWidthDp && -1 == mBulbHeightDp) {
			// findViewById searches only this layout and its children; if tv1 is not found, later
			// draws skip the arc.
			mTVVol = (TextView)findViewById(R.id.tv1);
			mTVTitle = (TextView) findViewById(R.id.tv2);
			mTVAddr = (TextView) findViewById(R.id.tv3);
			
			// Get view/ruler height & width size in 'dp'
			mBulbWidthDp = getWidth();	// view/tuner size
			mBulbHeightDp = getHeight();
			// The bitmap width divided by this measured width gives the scale ratio. With the
			// default 20 and a ruler shown 20 wide, the ratio is 1, so track 200, edge 26 and
			// ridge 8 stay unchanged.
			mRulerWidthDp = mRuler.getWidth();	// bitmap size
			mRulerHeightDp = mRuler.getHeight();
			
			// Get ratio of bitmap size between 'px' & 'dp'
			mImgScaleRatio = mRulerWidthPx / mRulerWidthDp;
			
			// calc tuner track size in dp
			mTrackWidthDp = mTrackWidthPx / mImgScaleRatio;
			mTrackHeightDp = mTrackHeightPx / mImgScaleRatio;
			mTrackEdgeSizeDp = mTrackEdgeSizePx / mImgScaleRatio;
			mTrackRidgeSizeDp= mTrackRidgeSizePx / mImgScaleRatio;
			// The stroke is as thick as the track's ridge.
			mPaintT.setStrokeWidth(mTrackRidgeSizeDp);
			
			// Bounds of the volume arc along the track
			mOval.left = (mBulbWidthDp - mTrackWidthDp + mTrackEdgeSizeDp)/2;
			// Each side is inset by half the edge; in a 200-wide view, left is 13 and right is
			// 187.
			mOval.top = (mBulbHeightDp - mTrackHeightDp + mTrackEdgeSizeDp)/2;
			mOval.right = mOval.left + (mTrackWidthDp - mTrackEdgeSizeDp);
			mOval.bottom = mOval.top + (mTrackHeightDp - mTrackEdgeSizeDp);
			
			// Forces a second pass, which takes the else branch and draws the arc.
			invalidate();
		} else if (null != mTVVol){
			// Text that is not a number leaves vol at 100, a full arc. The arc starts at 135
			// degrees, lower left in Android's clockwise angles, and sweeps 270*vol/100 degrees in
			// integer math; vol 50 sweeps 135 degrees and ends at the top.
			int vol = 100;
			try {
				vol = Integer.parseInt(mTVVol.getText().toString());
			} catch (NumberFormatException e) {
				Log.e(TAG, "NumberFormatException: " + mTVVol.getText().toString());
				Log.i(TAG, "uses default value: vol = " + vol);
			}
			/** 
			 * canvas.drawArc(oval, startAngle, sweepAngle, useCenter, paint) 
			 *  startAngle - angle in degrees at which the arc begins 
			 *  sweepAngle - angle in degrees measured relative to startAngle 
			 */
			canvas.drawArc(mOval, 135, 270*vol/100, false, mPaintT);
		}
	}
}
