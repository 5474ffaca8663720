/*
 * Shows two 24-hour time pickers and sends commands to a light as 64-bit words. Each command is
 * six bytes packed lowest first into m_lCurData, put in an ACTION_WRITE_DATA intent under
 * EXTRA_DATA_CBWRGB, and handed to BolbIntentService through startService. onCreate needs a Bulb
 * under the PARCEL extra; it then sends three commands, the second carrying the current clock
 * time. Each button sends its own sequence built from one picker's hour and minute. m_lCurData is
 * shared state that every sequence overwrites or masks.
 */
package com.cynero.inlit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TimePicker;

import com.cynero.inlit_BT4.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class AlarmActivity extends Activity {

	private static final String TAG = "GENERIC_LIGHT_UTILS";

	/**
	 * Static, so each onCreate replaces the pickers that any other instance or class sees through
	 * these fields.
	 */
	public static TimePicker m_TimePickerOn ;
	public static TimePicker m_TimePickerOff;
	private Calendar m_cal;
	private Calendar m_cal2;
	private TextView am;
	private int m_Year;
	private int m_Month;
	private int m_Day;

	/**
	 * Working command word shared by onCreate and both click handlers; packing only ORs bytes in,
	 * so it must be cleared or masked before each new command.
	 */
	private long m_lCurData = 0;
	private Bulb m_BBulb;
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
       	// Window features must be requested before setContentView, which is why this call comes
       	// first.
       	requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alarm_acitvity);


		am = (TextView)findViewById(R.id.textView2);
		m_cal = Calendar.getInstance();
		m_cal.setTimeInMillis(System.currentTimeMillis());
		
		m_cal2 = Calendar.getInstance();
		m_cal2.setTimeInMillis(System.currentTimeMillis());

		// Without a Bulb parcel, onCreate returns before the pickers and buttons are set up, so no
		// command is sent and the buttons get no listeners.
		if(getIntent().hasExtra("PARCEL")){

			m_BBulb = getIntent().getExtras().getParcelable("PARCEL");
			
	    	if(m_BBulb == null){
	    		Log.d(TAG,"m_BBulb == null, abort!");
	    		return ;
	    	}

	    	Log.d(TAG,String.format("m_BBulb.mData & (Bulb.MASK_FLAGS_WHITE | Bulb.MASK_FLAGS_RGB): %x",m_BBulb.mData & (Bulb.MASK_FLAGS_WHITE | Bulb.MASK_FLAGS_RGB)));
	    	// If neither MASK_FLAGS_WHITE nor MASK_FLAGS_RGB is set, the first one is forced
	    	// on.
	    	if((m_BBulb.mData & (Bulb.MASK_FLAGS_WHITE | Bulb.MASK_FLAGS_RGB)) == 0x00){
	    		m_BBulb.mData |= Bulb.MASK_FLAGS_WHITE;
	    	}


    		// & binds tighter than |, so both flag bits are cleared first and then MASK_FLAGS_DIR is
    		// set.
    		m_lCurData = m_BBulb.mData & ~(Bulb.MASK_FLAGS_WHITE | Bulb.MASK_FLAGS_RGB) | Bulb.MASK_FLAGS_DIR;
		} else {
			Log.d(TAG,"no PARCEL, abort!");
			return ;
		}
    	
		m_TimePickerOn = (TimePicker) findViewById(R.id.timePickerOn);
		m_TimePickerOn.setIs24HourView(true);
		
		m_TimePickerOff = (TimePicker) findViewById(R.id.timePickerOff);
		m_TimePickerOff.setIs24HourView(true);


		Log.e("dev ","AlarmActivity Creat-----------------------");
		byte[] bos = "itxxxx".getBytes();
		// The mask keeps bytes 1, 2 and 5 to 7, but the next AND zeroes every bit, so the
		// parcel-derived value above is dropped and the word holds only the bytes packed below.
		m_lCurData &= 0xFFFFFF0000FFFF00L;
		m_lCurData &= 0x0000000000000000;
		// Bytes 0 to 4 keep the ASCII codes of "itxxxx" (0x69, 0x74, 0x78, 0x78, 0x78); only byte
		// 5 is replaced.
		bos[5] = (byte)160;
		// pack the six command bytes into the data word, lowest byte first
		m_lCurData |= (((long)bos[0]) << 0);
		m_lCurData |= (((long)bos[1]) << 8);
		m_lCurData |= (((long)bos[2]) << 16);
		m_lCurData |= (((long)bos[3]) << 24);
		m_lCurData |= (((long)bos[4]) << 32);
		// The (long) cast sign-extends, so a byte of 128 or more, such as (byte)160 which is -96,
		// also fills bits 48 to 63; this word comes out as 0xFFFFA07878787469.
		m_lCurData |= (((long)bos[5]) << 40);
		Log.d(TAG,String.format("bos[0]:%c",bos[0]));
		Log.d(TAG,String.format("bos[1]:%c",bos[1]));
		Log.d(TAG,String.format("data:%x",m_lCurData));

		Intent intent1 = new Intent();                    
		intent1.setAction("ACTION_WRITE_DATA");
		// Only this first request carries the bulb's mSWID and mHWID; the two that follow send
		// EXTRA_DATA_CBWRGB alone.
		intent1.putExtra("EXTRA_DEVICE_IP_ADDR", m_BBulb.mSWID);
		Log.e("dev ","AlarmActivity m_BBulb.mHWID-----------------------");
		intent1.putExtra("EXTRA_DEVICE_HW_ADDR", m_BBulb.mHWID);
		intent1.putExtra("EXTRA_DATA_CBWRGB", m_lCurData);

		Intent intentService1 = new Intent(AlarmActivity.this,BolbIntentService.class);
		intentService1.putExtra("EXTRA_ORIGIN_INTENT" , intent1);
		startService(intentService1);
		Log.e("dev ","222222 2222-----------------------");
		bos = "itxxxx".getBytes();
        // In the yyyyMMddHHmmss text, characters 8-9 are the hour and 10-11 the minute, e.g.
        // digits '1','4' and '3','0' give hour 14 and minute 30.
        SimpleDateFormat formatter = new SimpleDateFormat ("yyyyMMddHHmmss");   
        Date curDate = new Date(System.currentTimeMillis());//获取当前时间   
        String str = formatter.format(curDate);  
        int hour=10*(str.charAt(8)-'0')+(str.charAt(9)-'0'); 
        int minute=10*(str.charAt(10)-'0')+(str.charAt(11)-'0');
        Log.e("hour======",new StringBuilder("s").append(hour).toString());
        Log.e("minute======",new StringBuilder("s").append(minute).toString());
        // Converts to packed BCD; + binds tighter than &, so hour 14 becomes 1*16+4 = 0x14 and
        // minute 59 becomes 0x59, and values up to 23 and 59 stay below 0x80, so no sign extension
        // occurs.
        bos[3]=(byte) (hour/10*16+hour%10 & 0xFF);//时
        bos[4]=(byte) (minute/10*16+minute%10 & 0xFF);//分
        bos[5]=00;
		bos[0]=20;
		bos[1]=1;
		bos[2]=1;
		// Starting from zero, the mask on the next line changes nothing; the word becomes bytes
		// 0x14, 0x01, 0x01, hour, minute, 0x00, e.g. 0x0000003014010114 at 14:30.
		m_lCurData = 0x00000000000000;
		m_lCurData &= 0xFFFFFF0000FFFF00L;
		m_lCurData |= (((long)bos[0]) << 0);
		m_lCurData |= (((long)bos[1]) << 8);
		m_lCurData |= (((long)bos[2]) << 16);
		m_lCurData |= (((long)bos[3]) << 24);
		m_lCurData |= (((long)bos[4]) << 32);
		m_lCurData |= (((long)bos[5]) << 40);

		Log.d(TAG,String.format("data:%x",m_lCurData));

		Intent intent_zhong = new Intent();                    
		intent_zhong.setAction("ACTION_WRITE_DATA");
		intent_zhong.putExtra("EXTRA_DATA_CBWRGB", m_lCurData);
		Intent intentService_zhong = new Intent(AlarmActivity.this,BolbIntentService.class);
		intentService_zhong.putExtra("EXTRA_ORIGIN_INTENT" , intent_zhong);
		startService(intentService_zhong);
		// bos is rebuilt from "itxxxx" and only bytes 0 to 2 are set, so bytes 3 to 5 are 0x78
		// rather than the time.
		bos = "itxxxx".getBytes();
		bos[0]=20;
		bos[1]=1;
		bos[2]=1;
		// Unlike the packings above, this mask keeps bytes 1, 2 and 5 of the previous word instead
		// of clearing it; with that word's 0x01, 0x01 and 0x00 the ORs give 0x0000787878010114.
		m_lCurData &= 0xFFFFFF0000FFFF00L;
		m_lCurData |= (((long)bos[0]) << 0);
		m_lCurData |= (((long)bos[1]) << 8);
		m_lCurData |= (((long)bos[2]) << 16);
		m_lCurData |= (((long)bos[3]) << 24);
		m_lCurData |= (((long)bos[4]) << 32);
		m_lCurData |= (((long)bos[5]) << 40);
		

		Log.d(TAG,String.format("m_lCurData:%x",m_lCurData));

		Intent intentd = new Intent();                    
		intentd.setAction("ACTION_WRITE_DATA");
		intentd.putExtra("EXTRA_DATA_CBWRGB", m_lCurData);
		Intent intentService = new Intent(AlarmActivity.this,BolbIntentService.class);
		intentService.putExtra("EXTRA_ORIGIN_INTENT" , intentd);
		startService(intentService);

		ImageButton LightOff = (ImageButton) findViewById(R.id.imageButtonAlarmOff);

		// Sends three commands built from m_TimePickerOn's time, after showing both pickers' times
		// in am.
		LightOff.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				m_TimePickerOn.clearFocus();
				m_cal.set(Calendar.HOUR_OF_DAY, m_TimePickerOn.getCurrentHour());
				m_cal.set(Calendar.MINUTE, m_TimePickerOn.getCurrentMinute());
				Log.d(TAG,"HourOfDay:" + m_TimePickerOn.getCurrentHour());
				Log.d(TAG,"Minute:" + m_TimePickerOn.getCurrentMinute());
				am.setText("开灯时间是：" + m_TimePickerOn.getCurrentHour() + ":"+ m_TimePickerOn.getCurrentMinute() 
						+" 关灯时间是："+ m_TimePickerOff.getCurrentHour() + ":"+ m_TimePickerOff.getCurrentMinute());
				
				byte[] bos = "anxxxx".getBytes();
				m_lCurData &= 0xFFFFFF0000FFFF00L;
				// As in onCreate, the second AND clears the whole word; bytes 2 and 3 are then
				// forced to 0 and 1 and byte 5 to (byte)160, giving 0xFFFFA07801006E61 from
				// "anxxxx".
				m_lCurData &= 0x0000000000000000;
				bos[2] = 0;
				bos[3] = 1;
	    		bos[5] = (byte)160;

				m_lCurData |= (((long)bos[0]) << 0);
				m_lCurData |= (((long)bos[1]) << 8);
				m_lCurData |= (((long)bos[2]) << 16);
				m_lCurData |= (((long)bos[3]) << 24);
				m_lCurData |= (((long)bos[4]) << 32);
				m_lCurData |= (((long)bos[5]) << 40);
				Log.d(TAG,String.format("data:%x",m_lCurData));

				Intent intent = new Intent();                    
				intent.setAction("ACTION_WRITE_DATA");
				intent.putExtra("EXTRA_DATA_CBWRGB", m_lCurData);
				Intent intentService = new Intent(AlarmActivity.this,BolbIntentService.class);
				intentService.putExtra("EXTRA_ORIGIN_INTENT" , intent);
				startService(intentService);

				bos = "anxxxx".getBytes();
				bos[0]=20;
				bos[1]=1;
				bos[2]=1;
				// Packed BCD of m_TimePickerOn's time, e.g. 7:05 gives bytes 0x07 and 0x05, so the
				// word becomes 0x0000000507010114.
				bos[3]=(byte) (m_TimePickerOn.getCurrentHour()/10*16+m_TimePickerOn.getCurrentHour()%10 & 0xFF);
				bos[4]=(byte) (m_TimePickerOn.getCurrentMinute()/10*16+m_TimePickerOn.getCurrentMinute()%10 & 0xFF);
				bos[5]=00;
				m_lCurData = 0x00000000000000;
				m_lCurData &= 0xFFFFFF0000FFFF00L;
				m_lCurData |= (((long)bos[0]) << 0);
				m_lCurData |= (((long)bos[1]) << 8);
				m_lCurData |= (((long)bos[2]) << 16);
				m_lCurData |= (((long)bos[3]) << 24);
				m_lCurData |= (((long)bos[4]) << 32);
				m_lCurData |= (((long)bos[5]) << 40);

				Log.d(TAG,String.format("data:%x",m_lCurData));

				Intent intentd = new Intent();                    
				intentd.setAction("ACTION_WRITE_DATA");
				intentd.putExtra("EXTRA_DATA_CBWRGB", m_lCurData);
				Intent intentService2 = new Intent(AlarmActivity.this,BolbIntentService.class);
				intentService2.putExtra("EXTRA_ORIGIN_INTENT" , intentd);
				startService(intentService2);
				
				
				Log.e("dev ","222222 2222-----------------------");
				bos = "anxxxx".getBytes();
				// Each -1 byte widens to a long of all ones, so the first OR alone sets all 64
				// bits and this command is always 0xFFFFFFFFFFFFFFFF whatever the later bytes
				// hold.
				bos[0]=-1;
				bos[1]=-1;
				bos[2]=-1;
				bos[3]=-1;
				bos[4]=-1;
				bos[5]=00;
				m_lCurData = 0;
				m_lCurData &= 0xFFFFFF0000FFFF00L;
				m_lCurData |= (((long)bos[0]) << 0);
				m_lCurData |= (((long)bos[1]) << 8);
				m_lCurData |= (((long)bos[2]) << 16);
				m_lCurData |= (((long)bos[3]) << 24);
				m_lCurData |= (((long)bos[4]) << 32);
				m_lCurData |= (((long)bos[5]) << 40);

				Log.d(TAG,String.format("data:%x",m_lCurData));

				Intent intent3 = new Intent();                    
				intent3.setAction("ACTION_WRITE_DATA");
				intent3.putExtra("EXTRA_DATA_CBWRGB", m_lCurData);
				Intent intentService3 = new Intent(AlarmActivity.this,BolbIntentService.class);
				intentService3.putExtra("EXTRA_ORIGIN_INTENT" , intent3);
				startService(intentService3);


				Log.d(TAG,"setOnClickListener");
			}
		});



		ImageButton LightOn = (ImageButton) findViewById(R.id.imageButtonAlarmOn);


		LightOn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Follows the other handler's first two commands, but with m_TimePickerOff's time
				// and without the all-ones third command.
				m_TimePickerOff.clearFocus();
				m_cal2.set(Calendar.HOUR_OF_DAY, m_TimePickerOff.getCurrentHour());
				m_cal2.set(Calendar.MINUTE, m_TimePickerOff.getCurrentMinute());
				Log.d(TAG,"HourOfDay:" + m_TimePickerOff.getCurrentHour());
				Log.d(TAG,"Minute:" + m_TimePickerOff.getCurrentMinute());
				am.setText("开灯时间是：" + m_TimePickerOn.getCurrentHour() + ":"+ m_TimePickerOn.getCurrentMinute() 
						+" 关灯时间是："+ m_TimePickerOff.getCurrentHour() + ":"+ m_TimePickerOff.getCurrentMinute());
				Log.e("dev ","222222 2222-----------------------");
				byte[] bos = "afxxxx".getBytes();
 
				// Same packing as the other handler's first command, here from "afxxxx", giving
				// 0xFFFFA07801006661.
				m_lCurData &= 0xFFFFFF0000FFFF00L;
				m_lCurData &= 0x0000000000000000;
				bos[2] = 0;
				bos[3] = 1;
	    		bos[5] = (byte)160;

				m_lCurData |= (((long)bos[0]) << 0);
				m_lCurData |= (((long)bos[1]) << 8);
				m_lCurData |= (((long)bos[2]) << 16);
				m_lCurData |= (((long)bos[3]) << 24);
				m_lCurData |= (((long)bos[4]) << 32);
				m_lCurData |= (((long)bos[5]) << 40);
				Log.d(TAG,String.format("data:%x",m_lCurData));

				Intent intent = new Intent();                    
				intent.setAction("ACTION_WRITE_DATA");
				intent.putExtra("EXTRA_DATA_CBWRGB", m_lCurData);
				Intent intentService = new Intent(AlarmActivity.this,BolbIntentService.class);
				intentService.putExtra("EXTRA_ORIGIN_INTENT" , intent);
				startService(intentService);

				
				Log.e("dev ","222222 2222-----------------------");
				bos = "afxxxx".getBytes();
				bos[0]=20;
				bos[1]=1;
				bos[2]=1;
				// Packed BCD of m_TimePickerOff's time, e.g. 22:45 gives bytes 0x22 and 0x45, so
				// the word becomes 0x0000004522010114.
				bos[3]=(byte) (m_TimePickerOff.getCurrentHour()/10*16+m_TimePickerOff.getCurrentHour()%10 & 0xFF);//时
				bos[4]=(byte) (m_TimePickerOff.getCurrentMinute()/10*16+m_TimePickerOff.getCurrentMinute()%10 & 0xFF);//分

				bos[5]=00;


				m_lCurData = 0x00000000000000;
				m_lCurData &= 0xFFFFFF0000FFFF00L;
				m_lCurData |= (((long)bos[0]) << 0);
				m_lCurData |= (((long)bos[1]) << 8);
				m_lCurData |= (((long)bos[2]) << 16);
				m_lCurData |= (((long)bos[3]) << 24);
				m_lCurData |= (((long)bos[4]) << 32);
				m_lCurData |= (((long)bos[5]) << 40);

				Log.d(TAG,String.format("data:%x",m_lCurData));

				Intent intentd = new Intent();                    
				intentd.setAction("ACTION_WRITE_DATA");
				intentd.putExtra("EXTRA_DATA_CBWRGB", m_lCurData);
				Intent intentService2 = new Intent(AlarmActivity.this,BolbIntentService.class);
				intentService2.putExtra("EXTRA_ORIGIN_INTENT" , intentd);
				startService(intentService2);
				
			
				
				Log.d(TAG,"setOffClickListener");
			}
		});





	}


}
