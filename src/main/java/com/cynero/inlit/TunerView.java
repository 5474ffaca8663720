package com.cynero.inlit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cynero.inlit_BT4.R;

/**
 * Circular tuner: a ruler image with a cursor that follows touches along the track.
 */
public class TunerView extends RelativeLayout {

	private final static String TAG = "Tuner";
	
	// Margins of the cursor to its tuner after updating
	private float mCursorXDp;
	private float mCursorYDp;
	// Width & height of cursor in 'dp'
	private float mCursorWidthDp;
	private float mCursorHeightDp;
	
	private float mRulerWidthDp;
	private float mRulerHeightDp;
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
	
	private float mRadian = -1;
	private float mDegree = -1;
	
	// Layout params
	private LayoutParams mLPParams = null;
	// Cursor
	private ImageView mIVCursor = null;
	// Tuner
	private ImageView mRuler = null;
	// Matrix of cursor
	private Matrix mMatrix = null;

	private float mTunerWidthDp = -1;
	private float mTunerHeightDp = -1;
	

	public TunerView(Context context) {
		this(context, null);
	}

	public TunerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		mLPParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
        // create cursor
		mIVCursor = new ImageView(context);
        mIVCursor.setLayoutParams(mLPParams);        
        addView(mIVCursor);
        
        // create ruler
        mRuler = new ImageView(context);
        mRuler.setImageResource(R.drawable.tuner_ruler);
        addView(mRuler);
		
        mMatrix = new Matrix();

	}

	/**
	 * Sizes are in the ruler image's own pixels and are converted once the view is measured.
	 */
	public void init(int valueRes, float widthOfRuler, float heightOfRuler,
			float widthOfTrack, float heightOfTrack, float sizeOfTrackEdge,
			float sizeOfTrackRidge) {
		mIVCursor.setImageResource(valueRes);
		
		mRulerWidthPx = widthOfRuler;
		mRulerHeightPx = heightOfRuler;
		
		mTrackWidthPx = widthOfTrack;
		mTrackHeightPx = heightOfTrack;
		mTrackEdgeSizePx = sizeOfTrackEdge;
		mTrackRidgeSizePx = sizeOfTrackRidge;
		
		mTunerWidthDp = -1;
		mTunerHeightDp = -1;
	}
	
	/**
	 * Sets only the angle and target position; updateView() must follow to move the cursor on
	 * screen.
	 */
	public void setCursor(float degree) {
		// Calc rotation angel & cursor margins, start from 180 degree
		int iPhrase = (int) (degree/90);
		mDegree = degree;
		// The angle is reduced to its offset within the current 90-degree quadrant; e.g. 315 gives
		// quadrant 3 and 45 degrees, 0.785 rad.
		mRadian = (float) ((mDegree - iPhrase*90) * Math.PI/180);
		switch (iPhrase) {
		// Quadrant 0, and any degree outside 0 to 359 (negative or 360 and above), falls here and
		// is treated as the first quadrant.
		default:
			mCursorXDp = (float) -Math.cos(mRadian);
			mCursorYDp = (float) -Math.sin(mRadian);
			break;
		case 1:
			mCursorXDp = (float) Math.sin(mRadian);
			mCursorYDp = (float) -Math.cos(mRadian);
			break;
		case 2:
			mCursorXDp = (float) Math.cos(mRadian);
			mCursorYDp = (float) Math.sin(mRadian);
			break;
		case 3:
			mCursorXDp = (float) -Math.sin(mRadian);
			mCursorYDp = (float) Math.cos(mRadian);
			break;
		}
		// Unit offsets are scaled to the track's centre-line radius, half of the track size minus
		// edge and ridge, then moved to the view centre.
		mCursorXDp = mTunerWidthDp/2 + mCursorXDp * (mTrackWidthDp - mTrackEdgeSizeDp - mTrackRidgeSizeDp)/2;
		mCursorYDp = mTunerHeightDp/2 + mCursorYDp * (mTrackHeightDp - mTrackEdgeSizeDp - mTrackRidgeSizeDp)/2;
	}
	
	public float getCursor() {
		return mDegree;
	}
	
	public void updateView() {
		// Rotate cursor
        mMatrix.setRotate(mDegree, mCursorWidthDp/2, mCursorHeightDp/2);
        mIVCursor.setImageMatrix(mMatrix); 
        mIVCursor.setScaleType(ImageView.ScaleType.MATRIX);
        
        // Re-set margins, and re-new view
        mLPParams.leftMargin = (int)(mCursorXDp - mCursorWidthDp/2);
        mLPParams.topMargin = (int)(mCursorYDp - mCursorHeightDp/2);
        mIVCursor.setLayoutParams(mLPParams);
        
        invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// Sizes are measured once on the first draw after layout; init() resets both to -1 so the
		// next draw measures again.
		if (-1 == mTunerWidthDp && -1 == mTunerHeightDp) {
			// Get view/ruler height & width size in 'dp'
			mTunerWidthDp = getWidth();	// view/tuner size
			mTunerHeightDp = getHeight();
			mRulerWidthDp = mRuler.getWidth();	// bitmap size
			mRulerHeightDp = mRuler.getHeight();
			
			// Get ratio of bitmap size between 'px' & 'dp'
			mImgScaleRatio = mRulerWidthPx / mRulerWidthDp;
			
			// calc tuner track size in dp
			mTrackWidthDp = mTrackWidthPx / mImgScaleRatio;
			mTrackHeightDp = mTrackHeightPx / mImgScaleRatio;
			mTrackEdgeSizeDp = mTrackEdgeSizePx / mImgScaleRatio;
			mTrackRidgeSizeDp= mTrackRidgeSizePx / mImgScaleRatio;
			
			// Get cursor size
			mCursorWidthDp = mIVCursor.getWidth();
			mCursorHeightDp = mIVCursor.getHeight();
			
			// Without a prior setCursor() or touch, the cursor starts at 315 degrees.
			if (-1 == mDegree) {
				mDegree = 315;
			}
			setCursor(mDegree);
			updateView();
		}
	}

	/*
	 * Monitor touch motion, update cursor
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Translate origin of coordinate to center of tuner view
		float x = event.getX() - mTunerWidthDp/2;
		float y = event.getY() - mTunerHeightDp/2;
		
		// Calc rotation angel, caution! java width/height coordinate is
		// reverse of screen coordinate refer to 'axis'
		if (x >= 0 && y >= 0) { /*<------| view->tuner origin
								 *        |
								 *        |
								 *        |
								 *        | */
			mRadian = (float) Math.atan(Math.abs(y / x));
			// Each branch maps its screen quadrant to the angle scheme of setCursor(); e.g. a
			// touch right of and below centre at 45 degrees gives 225.
			mDegree = (float) (mRadian * 180/Math.PI + 0 + 180);
		} else if (x < 0 && y >= 0) {	/* |
										 * |
										 * |
										 * |------> origin  	*/
			mRadian = (float) Math.atan(Math.abs(x / y));
			mDegree = (float) (mRadian * 180/Math.PI + 90 + 180);
		} else if (x < 0 && y < 0) { /*       A
									  *       |
									  *       |
				 						*------> origin  	*/
			mRadian = (float) Math.atan(Math.abs(y / x));
			mDegree = (float) (mRadian * 180/Math.PI + 180 - 180);
		} else {	/*------> origin
					 *		       |
					 *		       |
					 *			   V   */
			mRadian = (float) Math.atan(Math.abs(x / y));
			mDegree =  (float) (mRadian * 180/Math.PI + 270 - 180);
		}

		// Update cursor
		setCursor(mDegree);
		updateView();
		
		return true;
	}
}
