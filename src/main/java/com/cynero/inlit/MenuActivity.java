package com.cynero.inlit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.cynero.inlit_BT4.R;

import java.util.ArrayList;

/**
 * Start screen: lists the functions and opens the screen of the row that is tapped. Colour, Music
 * and Timer work on the lamp last handed back, and open Lamps instead while none has been picked.
 */
public class MenuActivity extends Activity {
	private static final String TAG = "MenuActivity";

	private static final int REQUEST_LAMPS = 0;
	private static final int REQUEST_COLOUR = 1;

	/**
	 * Static, since Bulbs and Microphone open further menus whose results nobody reads; the lamp
	 * stays kept across them.
	 */
	private static Bulb m_BBulb = null;

	private AdapterView.OnItemClickListener mOnItemClicklistener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Log.d(TAG, "onItemClick " + position);
			// Rows as in menu_item_text_array: Lamps, Colour, Music, Microphone, Timer, Devices
			if (m_BBulb == null && (position == 1 || position == 2 || position == 4)) {
				// Colour, Music and Timer are redirected to Lamps until a lamp is kept. Microphone
				// and Devices never need one.
				position = 0;
			}
			switch (position) {
			case 0:
				// Only Lamps and Colour are started for a result. The other screens' results are
				// never read here.
				startActivityForResult(new Intent(MenuActivity.this, MainActivity.class), REQUEST_LAMPS);
				break;
			case 1:
				startActivityForResult(new Intent(MenuActivity.this, ColourActivity.class).putExtra(Bulb.DATA_TAG_PARCEL, m_BBulb), REQUEST_COLOUR);
				break;
			case 2:
				startActivity(new Intent(MenuActivity.this, MusicActivity.class).putExtra(Bulb.DATA_TAG_PARCEL, m_BBulb));
				break;
			case 3:
				startActivity(new Intent(MenuActivity.this, MicrophoneActivity.class));
				break;
			case 4:
				startActivity(new Intent(MenuActivity.this, AlarmActivity.class).putExtra(Bulb.DATA_TAG_PARCEL, m_BBulb));
				break;
			case 5:
				startActivity(new Intent(MenuActivity.this, DevsActivity.class));
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menu);

		ListView LVMenu = (ListView) findViewById(R.id.lv_menu);
		LVMenu.setAdapter(new ArrayAdapter<String>(this, R.layout.menu_list_item, R.id.tv1,
				getResources().getStringArray(R.array.menu_item_text_array)));
		LVMenu.setOnItemClickListener(mOnItemClicklistener);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled screen or one with no data leaves the kept lamp unchanged.
		if (resultCode != RESULT_OK || data == null) {
			return;
		}
		if (requestCode == REQUEST_LAMPS) {
			ArrayList<Bulb> LBList = data.getParcelableArrayListExtra(Bulb.DATA_TAG_PARCEL);
			// A group hands back several lamps, but only the first one is kept. An empty list or a
			// null first entry keeps the previous lamp.
			if (LBList != null && !LBList.isEmpty() && LBList.get(0) != null) {
				m_BBulb = LBList.get(0);
			}
		} else if (requestCode == REQUEST_COLOUR && data.hasExtra(Bulb.DATA_TAG_PARCEL)) {
			// Colour hands back the lamp with its new colour, so Music and Timer get the updated
			// value afterwards.
			m_BBulb = data.getParcelableExtra(Bulb.DATA_TAG_PARCEL);
		}
	}
}
