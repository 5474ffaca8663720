package com.cynero.inlit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * Horizontal seek bar: a thumb image that follows touches between the left and right margins and
 * maps its place onto a range of values.
 */
public class SeekBarView extends RelativeLayout {

	public interface onSeekBarChangeListener {
		void onStartTrackingTouch(SeekBarView SBV);
		void onStopTrackingTouch(SeekBarView SBV);
		void onTrackingChanged(SeekBarView SBV);
	}

	// Thumb
	private ImageView mIVThumb = null;
	private onSeekBarChangeListener mListener = null;
	private float mLeftMargin = 0;
	private float mRightMargin = 0;
	private int mMax = 100;
	private int mMin = 0;
	private float mCursor = 0;

	public SeekBarView(Context context) {
		super(context);
	}

	public SeekBarView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// create thumb
		mIVThumb = new ImageView(context);
		// The thumb has zero width until it is laid out, so centring in updateView is off until a
		// later call.
		addView(mIVThumb, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	/**
	 * ratio scales the thumb image; the margins, in pixels, keep the track off the view's edges.
	 */
	public void init(int thumbRes, int max, int min, float ratio, float leftMargin, float rightMargin) {
		mIVThumb.setImageResource(thumbRes);
		mIVThumb.setScaleX(ratio);
		mIVThumb.setScaleY(ratio);
		mLeftMargin = leftMargin;
		mRightMargin = rightMargin;
		setRange(max, min);
	}

	public void setRange(int max, int min) {
		mMax = max;
		mMin = min;
		// The current cursor is clamped again so it stays inside the new range.
		setCursor(mCursor);
	}

	public void setCursor(float value) {
		// For example, with range 0..100, 130 becomes 100 and -5 becomes 0. If max is below min,
		// the result is always min.
		mCursor = Math.max(mMin, Math.min(mMax, value));
		updateView();
	}

	public float getCursor() {
		return mCursor;
	}

	public void setSeekBarChangeListener(onSeekBarChangeListener listener) {
		mListener = listener;
	}

	private float getTrackWidth() {
		// This is 0 before layout or when the margins fill the view, and never negative.
		return Math.max(0, getWidth() - mLeftMargin - mRightMargin);
	}

	// Centres the thumb on the cursor's place along the track
	private void updateView() {
		// Equal max and min would divide by zero, so the thumb stays at the left margin. For
		// example, range 0..100 with cursor 25 gives 0.25.
		float fPlace = (mMax == mMin) ? 0 : (mCursor - mMin) / (mMax - mMin);
		// For example, with left margin 20, track 200 and place 0.25, the thumb centre is at x 70.
		mIVThumb.setTranslationX(mLeftMargin + fPlace * getTrackWidth() - mIVThumb.getWidth() / 2f);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The track width depends on the view width, so the thumb must be placed again after a
		// resize.
		updateView();
	}

	/*
	 * Monitor touch motion, update cursor
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float fTrack = getTrackWidth();
		// With no track, a touch leaves the cursor as it was, but the listener still gets its
		// events.
		if (fTrack > 0) {
			// For example, with margin 20, track 200, range 0..100 and touch x 120, the cursor is
			// 50. Touches past either end are clamped.
			setCursor(mMin + (event.getX() - mLeftMargin) / fTrack * (mMax - mMin));
		}
		if (mListener != null) {
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mListener.onStartTrackingTouch(this);
				break;
			case MotionEvent.ACTION_MOVE:
				mListener.onTrackingChanged(this);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mListener.onStopTrackingTouch(this);
				break;
			default:
				break;
			}
		}
		// Claiming every event keeps MOVE and UP coming after DOWN.
		return true;
	}
}
