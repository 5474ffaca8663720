/*
 * Lets the user pick a bulb colour on a rotary tuner and streams it to the lamp while the screen
 * is visible. onCreate reads the Bulb from the launching intent and seeds the shared m_lPrvData
 * and m_lCurData words. onResume turns the stored colour into a cursor angle and starts mRunnable,
 * which re-posts itself every 100 ms until onPause removes it. Each tick either sends a fixed
 * white frame or an inverted-RGB frame from the cursor hue through BlunoLibrary.valuesend, and
 * starts BolbIntentService whenever m_lCurData has changed. onBackPressed saves the final colour
 * to the database and returns the bulb to the caller.
 */
package com.cynero.inlit;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import com.cynero.inlit_BT4.R;

public class ColourActivity extends Activity
{
    private static final String TAG = "ColourActivity";
    /**
     * Public and static, so the colour written in onBackPressed outlives this activity instance.
     */
    public static long SaveColor;
    private TunerView mTuner = null;
    private Bulb m_BBulb = null;
    private float[] m_fHSV = null;
    /**
     * Last word handed to BolbIntentService; a tick starts the service only when m_lCurData
     * differs from it.
     */
    private long m_lPrvData = 0;
    /**
     * Working control word: the colour channels sit in the MASK_WRGB bits, and flag bits sit
     * beside them.
     */
    private long m_lCurData = 0;
    /**
     * Stays 0 until the first white-mode recalculation, which writes a fixed pattern instead of
     * getBright(1); nothing in this class resets it.
     */
    private long firstin=0;
    private Handler mHandler = null;
    /**
     * Set by the switch button to force the next tick to rebuild and resend even if the cursor has
     * not moved; each branch clears it after sending.
     */
    private boolean m_bRecalc = false;
    /**
     * Polling loop on the main thread through mHandler, which onCreate builds there; it reads the
     * mode bits of m_BBulb.mData on every tick.
     */
    private Runnable mRunnable = new Runnable()
    {
        // Compared with the new angle each tick, so a resend happens only on a change or when
        // m_bRecalc is set.
        private float m_fPrvCursor = -1.0f;
        private float m_fCurCursor = -1.0f;
        
        @Override
        public void run()
        {
            // MASK_FLAGS_WHITE of mData is white mode; the switch keeps it and MASK_FLAGS_RGB
            // mutually exclusive.
            if ((m_BBulb.mData & Bulb.MASK_FLAGS_WHITE) == Bulb.MASK_FLAGS_WHITE)
            {
            	 if (m_bRecalc)
                {
            	 // Clears the low 32 bits, which hold the four colour channels.
            	 m_lCurData &= ~Bulb.MASK_WRGB;
            	 // On the first white recalculation the brightness bits are cleared and the fixed
            	 // 0xc8000000L pattern is ORed in.
            	 if(firstin==0)
            	 {
            		 firstin=1;  
            		
            		 m_lCurData &= ~Bulb.MASK_BRIGHT;
            		
            		 m_lCurData |= 0xc8000000L;
            		 
            	 }
            	 else						
            	 {
            		 
                     // Later recalculations shift the value of getBright(1) into place at
                     // SHIFT_WRGB_WHITE.
                     m_lCurData |= (long) m_BBulb.getBright(1) << Bulb.SHIFT_WRGB_WHITE;
                 }
                	m_bRecalc = false;
                	((ImageButton) findViewById(R.id.color_switch)).setBackgroundColor(Color.WHITE);
                	
        			// Only the length of writed is used: 8, the same as bos.length, so the copy
        			// loop walks the whole frame.
        			String writed ="s123456e";
        			int count=0;
		    		// Frame template "s####*fe"
		    		byte[] bos={115, 35, 35, 35, 35, 42, 102, 101};
		    		// White frame: channel bytes 1 to 3 are 255 and byte 4 is 0, the reverse of
		    		// the colour frame below, where byte 4 is 255.
		    		bos[1]=(byte)255;
		    		bos[2]=(byte)255;
		    		bos[3]=(byte)255;
		    		bos[4]=0;

		    		// Records the levels in MainActivity's static fields: white 255, the three
		    		// colour channels 0.
		    		MainActivity.ired=0;
		    		MainActivity.igreen=0;
		    		MainActivity.iblue=0;
		    		MainActivity.iwhite=255;
		    		bos[6]=3;
		    		// Expand each '\n' into "\r\n"
		    		for (int i=0;i<bos.length;i++)
		    			if (bos[i]=='\n')
		    				count+=1;
				    	// No byte of this white frame equals '\n' (10), so count stays 0 and
				    	// bos_new is a straight copy of bos.
				    	byte bos_new[]=new byte[bos.length+count];
				        int j=0;
				        for (int i=0;i<writed.length();i++)
				        {
				        	
				        	if (bos[i]=='\n')
				        	{
				        		bos_new[j]='\r';
				        		j+=1;
				        		bos_new[j]='\n';
				        	}
				        	else
				        		bos_new[j]=bos[i];
				        	j+=1;
				        }		        	
				        	// Masking with 0xff and casting back to byte leaves each value
				        	// unchanged.
				        	bos_new[1]=(byte)(bos[1]&0xff);
				        	bos_new[2]=(byte)(bos[2]&0xff);
				        	bos_new[3]=(byte)(bos[3]&0xff);
				        	bos_new[4]=(byte)(bos[4]&0xff);
			     
			    		// Hands the finished frame to BlunoLibrary.valuesend.
			    		BlunoLibrary.valuesend(bos_new);
            }
            }
            // MASK_FLAGS_RGB is colour mode.
            if ((m_BBulb.mData & Bulb.MASK_FLAGS_RGB) == Bulb.MASK_FLAGS_RGB)
            {
                Log.e(TAG,"adjust");
            	// Adjust color
            	m_fCurCursor = 360.0f - mTuner.getCursor();
                if ((m_fPrvCursor != m_fCurCursor) || (m_bRecalc))
                {
                	Log.v(TAG, String.format("Color changed:%f -> %f", m_fPrvCursor, m_fCurCursor));
                	// Example: cursor 300 gives 60, which is below 270, so the hue is 150; cursor
                	// 60 gives 300, so the hue is 30.
                	m_fPrvCursor = m_fCurCursor;
                	
                	// Rotate the cursor angle by 90 degrees to get the hue
                	if ((0 <= m_fCurCursor) && (m_fCurCursor < 270))
                		m_fHSV[0] = m_fCurCursor + 90;  
                	else
                		m_fHSV[0] = m_fCurCursor - 270;
                	
                	// A brightness below 2 sets the HSV value to 0.02, the lowest that is sent.
                	if(m_BBulb.getBright(0) < 2 )
                		m_fHSV[2] = 0.02f;
                	else	
                		m_fHSV[2] = m_BBulb.getBright(0) / 100.0f;
                	
                    m_lCurData &= ~Bulb.MASK_WRGB;
                    
                     	// Alpha 0 leaves the top byte of the 32-bit colour zero, so only the RGB
                     	// channels are set in MASK_WRGB.
                     	m_lCurData |= ((long)(Color.HSVToColor(0, m_fHSV)) & Bulb.MASK_WRGB);
                
               
        			String writed ="s123456e";
                    int count=0;
		    		// Frame template "s####*fe"
		    		byte[] bos={115, 35, 35, 35, 35, 42, 102, 101};
		    		
		    		// Each channel is sent inverted: red 200 goes out as 55. A channel of 245
		    		// yields byte 10 ('\n'), which makes count 1 and bos_new 9 bytes long.
		    		bos[1]=(byte)(255-((Color.HSVToColor(0, m_fHSV)>>16)&0xFF));
		    		bos[2]=(byte)(255-((Color.HSVToColor(0, m_fHSV)>>8)&0xFF));
		    		bos[3]=(byte)(255-((Color.HSVToColor(0, m_fHSV)>>0)&0xFF));
		    		bos[4]=(byte)255;
		    		bos[6]=3;
		    		
		    		// Expand each '\n' into "\r\n"
		    		for (int i=0;i<bos.length;i++)
		    			if (bos[i]=='\n')
		    				count+=1;
				    	byte bos_new[]=new byte[bos.length+count];
				        int j=0;
				        for (int i=0;i<writed.length();i++)
				        {
				        	
				        	if (bos[i]=='\n')
				        	{
				        		bos_new[j]='\r';
				        		j+=1;
				        		bos_new[j]='\n';
				        	}
				        	else
				        		bos_new[j]=bos[i];
				        	j+=1;
				        }
				        	
				        	bos_new[1]=(byte)(bos[1]&0xff);
				        	bos_new[2]=(byte)(bos[2]&0xff);
				        	bos_new[3]=(byte)(bos[3]&0xff);
				        	bos_new[4]=(byte)(bos[4]&0xff);
				        	// MainActivity receives the inverted bytes that were sent, not the raw
				        	// channel levels.
				        	MainActivity.ired=bos_new[1];
				        	MainActivity.igreen=bos_new[2];
				        	MainActivity.iblue=bos_new[3];
				        	MainActivity.iwhite=bos_new[4];
			     
			    		BlunoLibrary.valuesend(bos_new);
                	m_bRecalc = false;
                }
                
                // Value is forced to full only for the button's preview, so it shows the pure hue;
                // the next send recomputes it from getBright(0).
                m_fHSV[2] = 1.0f;
                ((ImageButton) findViewById(R.id.color_switch)).setBackgroundColor(Color.HSVToColor(0xFF, m_fHSV));
            }
            
            // Only changes to the control word reach BolbIntentService, at most one start per 100
            // ms tick.
            if (m_lPrvData != m_lCurData)
            {
            	Log.v(TAG, String.format("Adj color: %x", (m_lCurData & Bulb.MASK_WRGB)));
            	// Flag the data as changed
            	m_lCurData |= Bulb.MASK_FLAGS_CLR;  
            	// Update current data buffer
            	m_lPrvData = m_lCurData;
            	
            	Log.v(TAG, String.format("Ctrl flags: %x", (m_lCurData & Bulb.MASK_FLAGS)));
            	
            	// The write request travels wrapped inside the service intent as
            	// EXTRA_ORIGIN_INTENT.
            	Intent intent = new Intent();
            	intent.setAction("ACTION_WRITE_DATA");
            	intent.putExtra("EXTRA_DATA_CBWRGB", m_lCurData);
            	Intent i1 = new Intent(ColourActivity.this, BolbIntentService.class);
            	i1.putExtra("EXTRA_ORIGIN_INTENT", intent);
            	ColourActivity.this.startService(i1);
            }
            
            // Re-posts itself; only the removeCallbacks in onPause stops the loop.
            mHandler.postDelayed(this, 100);
        }        	
    };
    
    private View.OnClickListener mOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Log.i(TAG, "onClick >>>>>");

            switch(v.getId())
            {
                case R.id.ib_menu:
                    onBackPressed();
                    break;
                    
                case R.id.color_switch:
                {
                	// Flips between the two modes, clearing both bits first so only one is set
                	// afterwards.
                	if ((m_BBulb.mData & Bulb.MASK_FLAGS_WHITE) == Bulb.MASK_FLAGS_WHITE)
                    {
                        m_BBulb.mData &= ~(Bulb.MASK_FLAGS_WHITE | Bulb.MASK_FLAGS_RGB);
                        m_BBulb.mData |= Bulb.MASK_FLAGS_RGB;
                    }
                    else
                    {
                        m_BBulb.mData &= ~(Bulb.MASK_FLAGS_WHITE | Bulb.MASK_FLAGS_RGB);
                        m_BBulb.mData |= Bulb.MASK_FLAGS_WHITE;
                    }
                    
                    m_bRecalc = true;	
                    break;
                }
            }
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_colour);

        // Set up click listeners for all the buttons
        findViewById(R.id.ib_menu).setOnClickListener(mOnClickListener);
        findViewById(R.id.color_switch).setOnClickListener(mOnClickListener);

        mTuner = (TunerView)findViewById(R.id.tuner_color);
        mTuner.init(R.drawable.color_cursor, 100, 100, 531, 531, 100, 100);
        
        m_fHSV = new float[3];
        mHandler = new Handler();
        // Without a PARCEL extra m_BBulb stays null; onResume then starts no loop and
        // onBackPressed returns RESULT_CANCELED.
        if (getIntent().hasExtra("PARCEL"))
        {
            m_BBulb = getIntent().getExtras().getParcelable("PARCEL");
            
            if (m_BBulb == null)
            {
                Log.e(TAG, "m_BBulb == null, abort proceding!");
            }
            else
            {
                // Check the default control selection
            	if ((m_BBulb.mData & (Bulb.MASK_FLAGS_WHITE | Bulb.MASK_FLAGS_RGB)) == 0)
                {
                    // A bulb with neither mode bit set starts in colour mode.
                    m_BBulb.mData |= Bulb.MASK_FLAGS_RGB;
                }
                
                // The mode bits are stripped and MASK_FLAGS_DIR is set. Because both fields
                // start equal, nothing is written until something changes.
                m_lPrvData = m_lCurData = (m_BBulb.mData & ~(Bulb.MASK_FLAGS_WHITE | Bulb.MASK_FLAGS_RGB)) | Bulb.MASK_FLAGS_DIR;
                Log.d(TAG, String.format("Initial color: %x", m_BBulb.getColor()));
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (m_BBulb == null)
        {
            Log.w(TAG, "m_BBulb == null, abort proceding!");
        }
        else
        {
            // Reverse of the tick's mapping: saved hue 150 becomes 210, then 300, and a cursor of
            // 300 maps back to hue 150 in the tick.
            Color.colorToHSV((int)m_BBulb.getColor(), m_fHSV);
            m_fHSV[0] = 360.0f - m_fHSV[0];  
            if ((0 <= m_fHSV[0]) && (m_fHSV[0] < 270))
        		m_fHSV[0] = m_fHSV[0] +90;  
        	else
        		m_fHSV[0] = m_fHSV[0] - 270;
            // Saturation is fixed at full; this class only ever changes hue and value.
            m_fHSV[1] = 1.0f;
            m_fHSV[2] = m_BBulb.getBright(0) / 100.0f;
            mTuner.setCursor(m_fHSV[0]);
            mTuner.updateView();
            
            if ((m_BBulb.mData & Bulb.MASK_FLAGS_WHITE) == Bulb.MASK_FLAGS_WHITE)
                ((ImageButton) findViewById(R.id.color_switch)).setBackgroundColor(Color.WHITE);
            else
                ((ImageButton) findViewById(R.id.color_switch)).setBackgroundColor((int)(m_BBulb.mData & Bulb.MASK_WRGB) | 0xFF000000);
            
            mHandler.post(mRunnable);
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Stops the loop so no frames are sent while paused.
        if (mHandler != null)
           mHandler.removeCallbacks(mRunnable);
    }

    @Override
    public void onBackPressed()
    {
        if (m_BBulb == null)
        {
            Log.w(TAG, "m_BBulb == null, abort update procedure!");
            setResult(RESULT_CANCELED);
        }
        else
        {
            // Value is forced to 1, so the stored colour is the full-brightness hue.
            m_fHSV[2] = 1.0f;
            // Store the final color in the bulb data
            m_BBulb.mData = (m_BBulb.mData & ~Bulb.MASK_WRGB) | ((long)Color.HSVToColor(0, m_fHSV) & Bulb.MASK_WRGB);
            BulbDBManager.openBulbs(this);	// the Lamps screen closes the database when it goes
            BulbDBManager.updateBulb(m_BBulb);
            // Return the updated bulb to the caller
            setResult(RESULT_OK, (new Intent()).putExtra("PARCEL", m_BBulb));
            Log.v(TAG, String.format("Final color data: %x", m_BBulb.mData));
            SaveColor=m_BBulb.getColor();
        }
        // finish runs in both branches, so the caller always gets a result.
        finish();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }
}
