/*
 * Shows the stored lamps in a grid and lets the user connect to one or search for new ones over
 * Bluetooth LE, using BlunoLibrary's connection handling. The grid adapter wraps the list from
 * BulbDBManager.getBulbs, which onConectionStateChange refreshes after storing a newly connected
 * lamp. Tapping a tile looks the lamp up by the hardware id shown on it, asks the BLE service to
 * connect, hands the Bulb to the parent activity as the result and finishes.
 */
package com.cynero.inlit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.cynero.inlit_BT4.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BulbsActivity extends BlunoLibrary {
	private static final String TAG = "BulbsActivity";

	private EditText edit0;
	private TextView dis;
	private ScrollView sv;
	private String smsg="";	
	private String fmsg="";	
	
	private long m_lCurData = 0;
	
	private InputStream is;

	private GridView mGVGrid;	
	private ImageButton mIBSearch;	
	private ImageButton mIBMenu;
	
    public static SimpleAdapter mSAGrid;

	public static final String ModelNumberStringUUID = "0000f003-0000-1000-8000-00805f9b34fb";

	public static final String SerialPortUUID =        "0000f003-0000-1000-8000-00805f9b34fb";

	public static final String CommandUUID  =          "0000f003-0000-1000-8000-00805f9b34fb";

	public String filename = "";
	boolean _discoveryFinished = false;
	boolean bRun = true;
	boolean bThread = false;

	private List<Class<? extends Activity>> extensionToActivity = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_bulbs);

		Log.d(TAG, "onCreate >>>>>");
		
		// Sets the default result, so leaving without tapping a lamp reports RESULT_CANCELED.
		setResult(Activity.RESULT_CANCELED);
		
		mIBMenu = (ImageButton) findViewById(R.id.ib_menu);
		mIBMenu.setOnClickListener(mOnClickListener);
		
		mIBSearch = (ImageButton) findViewById(R.id.ib_search);
		mIBSearch.setOnClickListener(mOnClickListener);

		
		// Must come before getBulbs, which returns null if no list has been loaded yet.
		BulbDBManager.openBulbs(this);
		
		
		// tv3 is bound to hwid, and onItemClick reads that text back to find the lamp, so hwid
		// must stay on tv3; tv1 shows the brightness percentage.
		mSAGrid = new SimpleAdapter(this, BulbDBManager.getBulbs(),
								   R.layout.bulb_list_item,
								   new String[] {Bulb.DATA_TAG_BRIGHT, BulbDBHelper.DATABASE_TAG_TITLE, BulbDBHelper.DATABASE_TAG_HWID},
								   new int[] {R.id.tv1, R.id.tv2, R.id.tv3});
		
		
		

		        
		mGVGrid = (GridView) findViewById(R.id.gv_bulbs);
		mGVGrid.setAdapter(mSAGrid);
		mGVGrid.setOnItemClickListener(mOnItemClicklistener);
		
		
	    serialBegin(115200);	//set the baud rate to 115200
	       
		onCreateProcess();
	}

	@Override
	protected void onResume(){
		onResumeProcess();		//onResume Process by BlunoLibrary
		BulbDBManager.openBulbs(this);	// another screen may have closed the shared handle
		super.onResume();
		Log.d(TAG, "onResume >>>>>");
	}

	@Override
	protected void onPause() {
		super.onPause();
		onPauseProcess();		//onPause Process by BlunoLibrary
		Log.d(TAG, "onPause >>>>>");
	}
	
    @Override
    protected void onDestroy() {
		Log.d(TAG, "onDestroy >>>>>");
        super.onDestroy();

        onDestroyProcess();	//onDestroy Process by BlunoLibrary
        
        // Closes the static handle shared by every BulbDBManager user, which is why onResume
        // reopens it.
        BulbDBManager.closeBulbs();
        
    }

	@Override
	protected void onStop() {
		super.onStop();
		onStopProcess();	//onStop Process by BlunoLibrary
	}

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }


    
	@Override
	void buttonScanOnClickProcess() {
		// A press starts a scan and shows the device dialog only from isNull or isToScan; in every
		// other state it does nothing.
		switch (mConnectionState) {
		case isNull:
			mConnectionState = connectionStateEnum.isScanning;
			onConectionStateChange(mConnectionState);
			scanLeDevice(true);
			mScanDeviceDialog.show();
			break;
		case isScanning:
			break;
		case isToScan:
			Log.d(TAG, "isToScan isToScan isToScan isToScan >>>>>");
			mConnectionState = connectionStateEnum.isScanning;
			onConectionStateChange(mConnectionState);
			scanLeDevice(true);
			mScanDeviceDialog.show();
			break;
		case isConnected:
		break;
		case isDisconnecting:
			break;
		default:
			break;
		}	
		}



	@Override
	public void onConectionStateChange(connectionStateEnum theconnectionStateEnum) {
		// A newly connected lamp that is not stored yet is stored, and the grid reloads to show it.
		if (theconnectionStateEnum == connectionStateEnum.isConnected && BulbDBManager.queryBulb(mDeviceAddress) == null) {
			// The device address becomes hwid and the device name the title; data 0 leaves every
			// colour, brightness and flag bit at zero.
			BulbDBManager.insertBulb(new Bulb(0, mDeviceAddress, "", mDeviceName, 0));
			// The return value is not needed: the reload refills the same list mSAGrid wraps, so
			// notifyDataSetChanged shows the new row.
			BulbDBManager.getBulbs();
			mSAGrid.notifyDataSetChanged();
		}
	}

	@Override
	public void onSerialReceived(String theString) {
	}
	
	
	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			dis.setText(smsg);
			sv.scrollTo(0,dis.getMeasuredHeight());
		}
	};
	
	private AdapterView.OnItemClickListener mOnItemClicklistener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			
			List<Bulb> LBList = new ArrayList<Bulb>();
			
			
			// tv3 holds the lamp's hwid, as bound in onCreate.
			TextView v3 = (TextView)view.findViewById(R.id.tv3);
			LBList.add(BulbDBManager.queryBulb(v3.getText().toString()));
			
			
			Log.d(TAG, LBList.toString());
			
			if (!LBList.isEmpty()) {
				Iterator<Bulb> IIter = LBList.iterator();
				while(IIter.hasNext()) {
					Bulb bulb = IIter.next();
					Log.d(TAG, bulb.mHWID);
					// A successful request moves the state to isConnecting; a failed one moves it
					// to isToScan, so the next search press starts a scan.
					boolean res = mBluetoothLeService.connect(bulb.mHWID);
					if (res) {
						Log.d(TAG, "Connect request success");
						Log.e(TAG, "ggggggggggg");
						mConnectionState = connectionStateEnum.isConnecting;
					    onConectionStateChange(mConnectionState);
					    Log.e(TAG, "bbbbbbbb");
					}
					else {
						Log.d(TAG, "Connect request fail");
						mConnectionState = connectionStateEnum.isToScan;
					    onConectionStateChange(mConnectionState);
					    Log.e(TAG, "iiiiiiiiiiiii");
					}
				}
			}
			
			// The result is set on the parent activity, so this screen is expected to run inside
			// one; the Bulbs travel as Parcelables under DATA_TAG_PARCEL.
			getParent().setResult(Activity.RESULT_OK, new Intent().putParcelableArrayListExtra(Bulb.DATA_TAG_PARCEL, (ArrayList<Bulb>) LBList));
			finish();
		}
	};
    
	private View.OnClickListener mOnClickListener =
	        new View.OnClickListener()
	        {
	            public void onClick(View v)
	            {
	            	Log.d(TAG, "onClick >>>>>");
	            	
	                switch (v.getId()) {
         
	                case R.id.ib_menu:
	                    // Uses request code 0; onActivityResult ignores every result, so nothing
	                    // from the menu is acted on here.
	                    startActivityForResult(new Intent(BulbsActivity.this, MenuActivity.class), 0);
	                    break;
	                    
	                case R.id.ib_search:
	                	buttonScanOnClickProcess();
	                    break;
	                    
                    default:
                        break;
	                }
	            }
	        };

}
