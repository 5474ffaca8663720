/*
 * Records 8000 Hz mono 16-bit audio from the microphone on a background thread and turns each
 * buffer's mean square into a level, the shared field temp. Each level above a threshold is sent
 * both as a byte packet through BlunoLibrary.valuesend and as a long extra in an intent handed to
 * BolbIntentService. Each buffer is also cut to a power-of-two length, run through fft and queued
 * in outBuf, from which a drawing thread takes batches and redraws a background bitmap with a bar
 * sized by temp. The power button sets the static isRecording flag and starts both threads;
 * onPause releases the recorder, onResume recreates it and restarts reading while the flag is set,
 * and onBackPressed clears the flag so both loops end.
 */
package com.cynero.inlit;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;

import com.cynero.inlit_BT4.R;

import java.util.ArrayList;

public class MicrophoneActivity extends Activity {
	private static final String TAG="MicrophoneActivity";
	private static final String LOG_TAG = "AudioRecordTest";
	private static String mFileName = null;

	private MediaRecorder mRecorder = null;


	
	final static int audioEncodeing =  AudioFormat.ENCODING_PCM_16BIT;
	final static int channelConfiguration =  AudioFormat.CHANNEL_CONFIGURATION_MONO;
	
	/**
	 * Static flag read by both threads on every pass and by the lifecycle methods; clearing it is
	 * the only way the loops end.
	 */
	public static boolean isRecording= false;
	private AudioRecord audioRecord;
	int minBufferSize;
	
	private ArrayList<short[]> inBuf = new ArrayList<short[]>();
	/**
	 * Filled by RecordThread and drained by DrawThread; every access is made while holding the
	 * list's own lock.
	 */
	private ArrayList<int[]> outBuf = new ArrayList<int[]>();
	private int length = 256;
	public static final float pi = 3.1415925f;
	short[] buffer = new short[minBufferSize];
	
	SurfaceView sfv;

	private long m_lPrvData=0, m_lCurData=0;

	public int rateY = 21;
	public int baseLine = 0;

	private Bulb m_BBulb;

	/**
	 * Level shared between threads: written by RecordThread, read by DrawThread for the bar
	 * length; after clamping it lies in 0 to 255.
	 */
	public int temp = 0;
	private int shift = 30;
	
    private ImageButton mIBMenu;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_microphone);
		sfv = (SurfaceView) findViewById(R.id.surfaceView1);

        mIBMenu = (ImageButton)findViewById(R.id.ib_menu);
        mIBMenu.setOnClickListener(mOnClickListener);

		((ImageButton)findViewById(R.id.ib_power)).setOnClickListener(mOnClickListener);
		
		//get absolute path of SDcard
		mFileName = Environment.getExternalStorageDirectory().getAbsolutePath();
		mFileName += "/audiorecordtest.3gp";
		
		// The smallest buffer the platform accepts for this format is used both as the recorder
		// size and as the read length.
		minBufferSize = AudioRecord.getMinBufferSize(8000,
				AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
				8000,AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT,
				minBufferSize);
	}
	
	/**
	 * Returns the largest power of two not above iinput: 640 doubles target up to 1024, which is
	 * halved to 512; an input of 1 gives 1 and 0 gives 0.
	 */
	private int up2int(int iinput){
		int target = 1;
		while(target<=iinput)target<<=1;
		return(target>>1);
	}
	
	@Override
	protected void onPause(){
		// Releases the microphone whenever the activity leaves the foreground; onResume recreates
		// it, and starts reading again while isRecording is set.
		super.onPause();
		if (audioRecord != null) {
			audioRecord.release();
			audioRecord = null;
		}
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		if (audioRecord == null){
			minBufferSize = AudioRecord.getMinBufferSize(8000,
					AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
					8000,
					AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT,
					minBufferSize);
		}
		// Only the reader needs restarting; the draw thread does not use the recorder and keeps
		// running.
		if (isRecording) new RecordThread(audioRecord,minBufferSize).start();
	}

	private void onRecord(boolean start) {
		if (start) {
			startRecording();
		} else {
			stopRecording();
		}
	}

	private void startRecording() {
	}

	/**
	 * Requires a non-null mRecorder; the reference is dropped after release so a later start must
	 * build a new one.
	 */
	private void stopRecording() {
		mRecorder.stop();
		mRecorder.release();
		mRecorder = null;
	}

	/**
	 * In-place radix-2 transform: N must be a power of two of at least 2, since with N of 1 XS
	 * halves to 0 and never reaches 1. The loop below sets M to log2 N, e.g. N=8 gives M=3.
	 */
	public void fft(Complex[] xin,int N){		
		int BZ,XS;
		Complex W = new Complex();
		Complex t = new Complex();
		int i,j,k,B,L,IP;
		
		BZ = N/2;
		XS = N;
		
		int M = 1;
		while(true){
			XS = XS/2;				
			if(XS == 1) break;
			M = M+1;				
		}
		// Bit-reversal reordering, with j tracking the reversed index of i: for N=8, i=1 swaps
		// with 4 and i=3 with 6.
		j = BZ;
		for(i=1;i<=N-2;i++){				
			if(i < j){					
				t = xin[j];					
				xin[j] = xin[i];
				xin[i] = t;	
			}
			k = BZ;
			while(j>=k){
				j = j-k;							
				k = k/2;			
			}
			j = j+k;					
        
		}
		//calculate each term of w after merged and using fft algorithm
		for(L=1; L<=M; L++){				
			// B ends as 2^(L-1), the butterfly half-width of stage L, and A below is the block
			// size 2^L; for L=3, B=4 and A=8.
			B = 1;
			for(int l=2; l<=L; l++)
				B++;
			B = (int)Math.pow(2, B-1);
			
			for(j=0; j<B; j++){			
				int A = (int)Math.pow(2, L);
				float alpha = 2*pi/A;
				// Twiddle factor W = cos(2πj/A) − i·sin(2πj/A).
				W.real = Math.cos(j*alpha);
				W.imaginary = Math.sin(j*alpha)*-1;				
				// Combines each pair Q and Q+B in every block of A elements.
				for(int Q=j;Q<N;Q+=A){				
					IP = Q + B;					
					t = xin[IP].multiply(W);					
					xin[IP] = xin[Q].subtract(t);
					xin[Q] = xin[Q].sum(t);					
				}					
			}				
		}		
	} 
	
	class DrawThread extends Thread{

		private Paint dashPaint;
		private SurfaceView sfvSurfaceView;
		private Paint tPaint;
		
		public DrawThread(SurfaceView sfvSurfaceView){
			this.sfvSurfaceView=sfvSurfaceView;
			
			
			mPaint = new Paint();
			mPaint.setColor(Color.BLUE);
			mPaint.setStrokeWidth(10);
			mPaint.setAntiAlias(true);
			// This second Paint replaces the first, so drawing uses the cyan 25-pixel stroke with
			// SRC_IN.
			mPaint = new Paint();
			mPaint.setAntiAlias(true);
			mPaint.setStrokeWidth(25);
			mPaint.setStyle(Style.STROKE);
			mPaint.setColor(Color.CYAN);
			mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			
		}
		
		@Override
		public void run(){
			while(isRecording){
				ArrayList<int[]> buf = new ArrayList<int[]>();
				synchronized (outBuf){
	        		// With nothing queued the loop spins and re-checks isRecording; copying then
	        		// clearing under the lock keeps the record thread waiting only for the copy.
	        		if(outBuf.size() == 0)continue;
	        		buf = (ArrayList<int[]>)outBuf.clone();//保存
	        		outBuf.clear();//清空
        		}
	        	for(int i = 0; i < buf.size(); i ++){
	        		int[] tmpBuf = buf.get(i);
	        		// One redraw per queued array; the bar drawn comes from temp.
	        		SimpleDraw(tmpBuf,rateY,baseLine);//把缓冲区数据通过画布画出来
	        	}
	        }
			
		}
		private void SimpleDraw(int[] buffer ,int rate, int baseLine){
			
			// The canvas stays locked until unlockCanvasAndPost, which is what puts the frame on
			// screen.
			Canvas canvas = sfvSurfaceView.getHolder().lockCanvas(new Rect(0, 0, 900, 900));//关键:获取画布
			canvas.drawColor(Color.BLACK);//清除背景
			Bitmap mBgBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.microphone_base2);
			canvas.drawBitmap(mBgBitmap,0f ,0f,null);

				// The bar runs from x=10 to temp*2+10, so temp 255 gives a 510-pixel bar.
				canvas.drawLine(10, 35, temp*2+10, 35, mPaint);	
			

			sfvSurfaceView.getHolder().unlockCanvasAndPost(canvas);//解锁画布，提交画好的图像			
		}
		private Paint mPaint;		
	}

	class RecordThread extends Thread {
		private int minBufferSize;
        private AudioRecord audioRecord;

		public RecordThread(AudioRecord audioRecord, int minBufferSize){
            this.audioRecord = audioRecord;
            this.minBufferSize = minBufferSize;
        }

        @Override
        public void run() {

			try{
				  short[] buffer = new short[minBufferSize];

				  // The recorder must be started before read returns samples.
				  audioRecord.startRecording();
				  while(isRecording){
					  int bufferReadSize = audioRecord.read(buffer,
							  0,
							  minBufferSize);
					  // A recorder released in onPause reads an error code: this thread ends, and
					  // onResume starts another on a new recorder.
					  if (bufferReadSize <= 0) break;

                    // Sum of squared samples over the whole buffer, although only bufferReadSize
                    // samples are divided by; a long holds the sum of a whole buffer of 16-bit
                    // squares.
                    long total_v=0;
                    for(int i=0;i<buffer.length;i++){
                        total_v+=buffer[i]*buffer[i];
                    }
                    Log.d("spl", String.valueOf((float)total_v/bufferReadSize));
                    float dbspl = (float)total_v/bufferReadSize;




					// Needs a mean square of at least 52000; e.g. 1061000 gives 1061−51=1010, then
					// temp 101.
					if((int)dbspl/1000>51)
					{
						temp = (int)dbspl/1000-51;
						temp = temp/10;
						if(temp>254) temp = 255;
						Log.e(TAG,String.format("temp: %d",temp));
						String s0 = "s123456e";

						byte[] buf = new byte[]{115,35,35,35,35,42,102,101};
						buf[1] = (byte)0xFF;

						buf[2] = (byte)(0xFF - temp);
						buf[3] = (byte)(0xFF - temp);
						buf[4] = (byte)0xFF;

						buf[6]=0x03;

						// Each 0x0A byte is expanded to 0x0D 0x0A below, so the output grows by
						// one byte per occurrence.
						int o = 0;
						for (int i = 0; i < buf.length; i++)
						{
							if (buf[i] == 0x0A) o++;
						}

						byte[] bos_new = new byte[buf.length + o];
						int p = 0;
						// s0 has eight characters, matching buf's length, so every byte of buf is
						// visited.
						for (int i = 0; i < (s0.length()); i++) {
							if (buf[i] == 0x0A) {
								bos_new[p] = 0x0D;
								p++;
								bos_new[p] = 0x0A;
							} else {
								bos_new[p] = buf[i];
							}
							p++;
						}
							// Writes the four level bytes back into positions 1 to 4 of the
							// output.
							bos_new[1] = (byte)(buf[1]&0xff);
						bos_new[2] = (byte)(buf[2]&0xff);
						bos_new[3] = (byte)(buf[3]&0xff);
						bos_new[4] = (byte)(buf[4]&0xff);
						BlunoLibrary.valuesend(bos_new);

						//Write value================================
						m_lCurData |= Bulb.MASK_FLAGS_DIR;
						// temp is at most 255, so it occupies only the low byte beside the
						// constant.
						m_lCurData = 0x910000000000L | temp<<0;
						Intent intent = new Intent();
						intent.setAction("ACTION_WRITE_DATA");
						intent.putExtra("EXTRA_DATA_CBWRGB", m_lCurData);

						// The write intent travels wrapped as the EXTRA_ORIGIN_INTENT extra of the
						// service intent.
						Intent ServiceIntent = new Intent(MicrophoneActivity.this, BolbIntentService.class);
						ServiceIntent.putExtra("EXTRA_ORIGIN_INTENT", intent);
						startService(ServiceIntent);

					}

					synchronized (inBuf){
						inBuf.add(buffer);//save original data
					}

		        	// Trims the block to a power of two because fft only works on such lengths.
		        	length = up2int(bufferReadSize);
		        	short[] tmpBuf = new short[length];
		        	// Keeps the first length samples; the rest of the read block is dropped.
		        	System.arraycopy(buffer, 0, tmpBuf, 0, length);
		        
		        	Complex[] complexs =  new Complex[length];
		        	int[] outInt = new int[length];
		        	
		        	for(int i = 0; i < length; i++){
		        		complexs[i] = new Complex(tmpBuf[i]);//实数转成复数
		        	}
					//fft
		        	fft(complexs,length);

		        	for(int i = 0; i < length;i++){
		        		// One int per frequency bin, queued for the draw thread.
		        		outInt[i] = complexs[i].getIntValue();
		        	}

                    synchronized (outBuf){
			        	outBuf.add(outInt);
			        }
                }
			  // Reached when isRecording is cleared; any exception ends the thread and is only
			  // logged.
			  audioRecord.stop();
			}
			catch(Exception e)
			{
			    Log.i("Rec E", e.toString());
			}
        }
    }

	private OnClickListener mOnClickListener = new OnClickListener() {
		public void onClick(View v){
			Log.i(TAG,"onClick >>>>>");
			switch(v.getId()){
				case R.id.ib_menu:
					// Request code 0.
					startActivityForResult(new Intent(MicrophoneActivity.this, MenuActivity.class),0);
					break;
				case R.id.ib_power:
					// The first press starts the recorder and drawer pair; both stop only when
					// isRecording is cleared in onBackPressed.
					if (isRecording) break;
					isRecording = true;
					new RecordThread(audioRecord,minBufferSize).start();
					new DrawThread(sfv).start();

					Log.d(TAG,"onRecord >>>>>");

					break;
			}
		}
	};

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// the recorder is released in onPause and only recreated while recording
		if (audioRecord != null) {
			audioRecord.stop();
		}
		isRecording= false;
		// Without a bulb the caller gets RESULT_CANCELED; otherwise the bulb travels back as the
		// PARCEL extra.
		if(m_BBulb == null)
		{
			Log.w(TAG,"m_BBulb == null, abort update procedure!");
			setResult(RESULT_CANCELED);
		}
		else
		{
			setResult(RESULT_OK, new Intent().putExtra("PARCEL",m_BBulb));
			Log.v(TAG,String.format("Final color data: %x", m_BBulb.mData));
		}

		finish();
	}
}
