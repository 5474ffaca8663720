/*
 * Draws a bar histogram of the bins passed to updateView and turns the loudest bin into levels
 * that are packed and sent out. updateView fills m_fPts with one vertical line per bin and
 * requests a redraw; onDraw either records the view size or draws those lines. The same call finds
 * the peak among bins 0 to 47, raises or clears the level bytes in bos (which carry over and decay
 * between calls), packs them into the static m_lCurData, and builds an eight-byte frame passed to
 * BlunoLibrary.valuesend. ColourActivity.SaveColor chooses which set of level rules applies.
 */
package com.cynero.inlit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.RelativeLayout;

public class HistVisualizerView extends RelativeLayout
{
	private static final String TAG = "HistVisualizerView";
	
	/**
	 * The bar baseline sits at two thirds of the view height, and a bin's value scales the bar up
	 * from there.
	 */
	private static final float HISTGRAM_START_FACTOR = 0.6666667f;
	/**
	 * One pixel is taken from each bin's slot width, so neighbouring bars never touch.
	 */
	private static final float HISTGRAM_GAP = 1f;
	private static final int HISTGRAM_COLOR = Color.argb(0xe5, 0xff, 0xff, 0xff);
	
	/**
	 * -1 means the view has not been measured yet; onDraw replaces both values on its first pass
	 * with data.
	 */
	private float m_fViewWidth = -1f;
	private float m_fViewHeight = -1f;
	/**
	 * Rebuilt from scratch on every non-null updateView.
	 */
	public static long m_lCurData = 0L;
	private long m_lPrvData = 0L;
	
	/**
	 * Four floats per bin (x0, y0, x1, y1), the layout Canvas.drawLines expects.
	 */
	private float[] m_fPts = null;
	private int[] m_bBytes = null;
	private Paint m_PPaint = null;
	private float m_fHistWidth;
	private int max;
	/**
	 * Bytes 1 to 4 of bos hold the working levels and keep their values from one updateView to the
	 * next; they start as the bytes of s0.
	 */
	public String s0 = "sofxxxxxxxxe";
	public byte[] bos =  s0.getBytes();
	
	public HistVisualizerView(Context context)
	{
		this(context, null);
	}
	
	public HistVisualizerView(Context context, AttributeSet attr)
	{
		super(context, attr);
		
		Log.d(TAG, "HistVisualizerView");
				
		m_PPaint = new Paint();
		m_PPaint.setStyle(Paint.Style.STROKE);
		m_PPaint.setStrokeJoin(Paint.Join.ROUND);
		m_PPaint.setStrokeCap(Paint.Cap.SQUARE);
		m_PPaint.setColor(HISTGRAM_COLOR);		
	}
		
	/**
	 * A null array only logs a warning, but m_bBytes is still set to null, so onDraw stops drawing
	 * bars.
	 */
	public void updateView(int[] bytes)
	{
		m_bBytes = bytes;
		int maxIndex = 0;
		if (m_bBytes != null) 
		{
			// Example: width 480 and 64 bins give f = 7.5 and a stroke of 6.5; bin 2 is drawn at x
			// = 15 + 3.25 = 18.25.
			final float f = m_fViewWidth / m_bBytes.length;
			m_fHistWidth = f - HISTGRAM_GAP;
			m_PPaint.setStrokeWidth(m_fHistWidth);
			m_fPts = new float[m_bBytes.length * 4];
			
			for (int i = 0; i < m_bBytes.length; i++)
			{
				m_fPts[i * 4 + 0] = ((i) * f) + (m_fHistWidth / 2f);
				m_fPts[i * 4 + 1] = m_fViewHeight * HISTGRAM_START_FACTOR;
				m_fPts[i * 4 + 2] = (i * f) + (m_fHistWidth / 2f);
				// The top is baseline*(1 - v/255) - 1. With height 300 and v = 51, that is 200*0.8
				// - 1 = 159; v = 255 reaches -1 at the top edge.
				m_fPts[i * 4 + 3] = m_fViewHeight
						* HISTGRAM_START_FACTOR
						* (1f - (float) m_bBytes[i] / 255f) - 1f;
			}
			invalidate();
			
			// Needs at least 48 bins or this throws. max starts again on each update, so maxIndex
			// is this capture's loudest bin.
			max = 0;
			for(int jj=0;jj<48;jj++){
				if (max < m_bBytes[jj]  ){
					max = m_bBytes[jj];
					maxIndex = jj;
				}
			}
			   Log.e(TAG, String.format("SaveColor: %x", ColourActivity.SaveColor));
			if(ColourActivity.SaveColor==0){
				// Decay step: bos[1] and bos[2] drop by 20 only while the result stays positive,
				// e.g. 50 to 30 to 10, then 10 stays. A louder peak can then raise them again.
				if (bos[1] - 20 > 0)
					bos[1] -= 20;
				if (bos[2] - 20 > 0)
					bos[2] -= 20;

				// The bands use strict bounds, so a peak of exactly 25, 75 or 90, or any peak of
				// 110 and above, falls to the final else.
				if ((byte)m_bBytes[maxIndex] < 25) {
					if (bos[2] < (byte) m_bBytes[maxIndex])
						bos[2] = (byte) m_bBytes[maxIndex];
					bos[3] = 0;
					bos[4] = 0;
					
				} else if (((byte)m_bBytes[maxIndex] > 25) && ((byte)m_bBytes[maxIndex] < 75)) {
					if (bos[1] < (byte) m_bBytes[maxIndex])
						bos[1] = (byte) m_bBytes[maxIndex];
					bos[3] = 0;
					bos[4] = 0;
				} else if (((byte)m_bBytes[maxIndex] > 90) && ((byte)m_bBytes[maxIndex] < 110)) {
					if (bos[1] < (byte) m_bBytes[maxIndex])
						bos[1] = (byte) m_bBytes[maxIndex];
					if (bos[2] < (byte) m_bBytes[maxIndex])
						bos[2] = (byte) m_bBytes[maxIndex];
					bos[3] = 0;
					bos[4] = 0;
				} else if (((byte)m_bBytes[maxIndex] > 75) && ((byte)m_bBytes[maxIndex] < 90)) {
					if (bos[1] < (byte) m_bBytes[maxIndex])
						bos[1] = (byte) m_bBytes[maxIndex];
					if (bos[2] < (byte) m_bBytes[maxIndex])
						bos[2] = (byte) m_bBytes[maxIndex];
					bos[3] = 0;
					if (bos[4] < (byte) m_bBytes[maxIndex])
						bos[4] = (byte) m_bBytes[maxIndex];
				} else {
					if (bos[1] < (byte) m_bBytes[maxIndex])
						bos[1] = (byte) m_bBytes[maxIndex];
					if (bos[2] < (byte) m_bBytes[maxIndex])
						bos[2] = (byte) m_bBytes[maxIndex];
					bos[3] = (byte) m_bBytes[maxIndex];
					if (bos[4] < (byte) m_bBytes[maxIndex])
						bos[4] = (byte) m_bBytes[maxIndex];
				}

			}else{
				// The rules match the branch above except for the 75 to 90 band and the final
				// else. Those two set bos[1] to 0, and the 75 to 90 band also zeroes bos[4].
				if (bos[1] - 20 > 0)
					bos[1] -= 20;
				if (bos[2] - 20 > 0)
					bos[2] -= 20;

				if ((byte)m_bBytes[maxIndex] < 25) {
					if (bos[2] < (byte) m_bBytes[maxIndex])
						bos[2] = (byte) m_bBytes[maxIndex];
					bos[3] = 0;
					bos[4] = 0;
					
				} else if (((byte)m_bBytes[maxIndex] > 25) && ((byte)m_bBytes[maxIndex] < 75)) {
					if (bos[1] < (byte) m_bBytes[maxIndex])
						bos[1] = (byte) m_bBytes[maxIndex];
					bos[3] = 0;
					bos[4] = 0;
				} else if (((byte)m_bBytes[maxIndex] > 90) && ((byte)m_bBytes[maxIndex] < 110)) {
					if (bos[1] < (byte) m_bBytes[maxIndex])
						bos[1] = (byte) m_bBytes[maxIndex];
					if (bos[2] < (byte) m_bBytes[maxIndex])
						bos[2] = (byte) m_bBytes[maxIndex];
					bos[3] = 0;
					bos[4] = 0;
				
				} else if (((byte)m_bBytes[maxIndex] > 75) && ((byte)m_bBytes[maxIndex] < 90)) {
						bos[1] =0 ;
					if (bos[2] < (byte) m_bBytes[maxIndex])
						bos[2] = (byte) m_bBytes[maxIndex];
					bos[3] = 0;
					bos[4] = 0;
				} else {
					
					if (bos[2] < (byte) m_bBytes[maxIndex])
						bos[2] = (byte) m_bBytes[maxIndex];
					bos[1] = 0;
					bos[3] = 0;
					if (bos[4] < (byte) m_bBytes[maxIndex])
						bos[4] = (byte) m_bBytes[maxIndex];

				}
			
			}

			// Bit layout: bos[3], halved, goes to bits 24-31, bos[2] to 16-23, bos[4] to 8-15 and
			// bos[1] to 0-7. Example: bos[3] = 200 gives 100 << 24 = 0x64000000.
			byte i1 = bos[3];
			byte i2 = bos[2];
			byte i3 = bos[4];
			byte i4 = bos[1];
			 // Fixed high bits are ORed with the four byte fields, each taken unsigned so that
			 // it stays within its own byte.
			 m_lCurData = 0x910000000000L;
			long lRed = (long) ((i1 & 0xff) / 2) << 24;
			long lGree = (long) ((i2 & 0xff) << 16);
			long lBlue = (long) ((i3 & 0xff) << 8);
			long lDuration = (long) ((i4 & 0xff) << 0);
											
			m_lCurData = m_lCurData | lRed | lGree | lBlue | lDuration;
			Log.v(TAG, String.format("Ctrl flags: %x", m_lCurData
					& Bulb.MASK_FLAGS));
			// Only s.length() is used, as the bound of the copy loop below; it equals
			// cmdBytes.length (8).
			String s="s123456e";
			
			 // Frame layout: 's', four level bytes, '*', a mode byte, 'e'.
			 byte [] cmdBytes = {'s','#','#','#','#','*','f','e'};
			 
			 // Each level is sent inverted; bos[1] = 30 gives 225, stored as byte 0xE1.
			 cmdBytes[1 ] = (byte) (0xff - bos[1]);
			 cmdBytes[2 ] = (byte) (0xff - bos[2]);
			 cmdBytes[3 ] = (byte) (0xff - bos[3]);
			 cmdBytes[4 ] = (byte) (0xff - bos[4]);
			 cmdBytes[6 ] = 3;
			 // every '\n' byte is sent as "\r\n"
			 int offset=0;
			 for (int i=0;i<cmdBytes.length;i++){
				 if (cmdBytes[i]=='\n'){
					 offset++;  
				 }
			 }
			 // Sized so that each counted '\n' has room for its extra '\r'.
			 byte []escBytes = new byte[cmdBytes.length+offset];

				 offset=0 ;
				 for (int i=0;i < s.length();i++) {
					 if (cmdBytes[i] == '\n') {
 						 escBytes[offset]='\r';
						 offset++;
						 escBytes[offset]='\n';
					 }
					 else{
						 escBytes[offset]=cmdBytes[i];
					 }
					 offset++;
				}
			 // Writes cmdBytes[1..4] back into escBytes[1..4]; the & 0xff and the cast leave each
			 // byte unchanged.
			 escBytes[1]=(byte) (cmdBytes[1] & 0xff);
			 escBytes[2]=(byte) (cmdBytes[2] & 0xff);
			 escBytes[3]=(byte) (cmdBytes[3] & 0xff);
			 escBytes[4]=(byte)(cmdBytes[4] & 0xff);
				 
			 BlunoLibrary.valuesend(escBytes);
			  
			}
		else
		{
			Log.w(TAG, "m_bBytes == null, abort!");
		}
	}
	
	
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		if (m_bBytes == null) 
		{
			Log.w(TAG, "m_bBytes == null, abort!");
		}
		else if (m_fViewWidth == -1f && m_fViewHeight == -1f) 
		{
			// The first draw with data only records the size. Bars drawn afterwards keep the
			// points computed with -1 sizes until the next updateView recomputes them.
			m_fViewWidth = getWidth();
			m_fViewHeight = getHeight();
			invalidate(); //update the view
		}
		else
		{
			canvas.drawLines(m_fPts, m_PPaint);
		}
	}	
	
}
