/*
 * Lists the audio entries from MediaStore's external content and lets the user pick some of them.
 * Each row is a map whose "iv1" drawable id also serves as its selected flag; tapping a row
 * toggles it. Add removes the unselected maps and returns the rest as the "PLAYLIST" extra with
 * RESULT_OK. Cancel, or leaving any other way, returns RESULT_CANCELED.
 */
package com.cynero.inlit;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.cynero.inlit_BT4.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MListActivity extends Activity
{
	private static final String TAG = "MListActivity";

	private ImageButton m_IBCancel, m_IBAdd;
	private ListView m_LVList;
	private SimpleAdapter m_SAList;
	private List<Map<String, Object>> m_LList;

	/**
	 * The maps are the same objects the adapter shows, so changing one and calling
	 * notifyDataSetChanged redraws the row with its new icon.
	 */
	private AdapterView.OnItemClickListener mOnItemClicklistener = new AdapterView.OnItemClickListener()
	{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id)
		{
			Log.d(TAG, String.format("view:%s, pos:%d, id:%d", view, position,
					id));
			Map<String, Object> map = m_LList.get(position);
			if (map.get("iv1").equals(R.drawable.music_list_unsel))
				map.put("iv1", R.drawable.music_list_sel);
			else
				map.put("iv1", R.drawable.music_list_unsel);
			m_SAList.notifyDataSetChanged();
		}

	};

	private List<Map<String, Object>> getData()
	{
		List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
		Map<String, Object> map;

		int h = 0, m = 0, s = 0;
		// A null projection returns every column, which includes the title, artist, duration and
		// data columns read below.
		Cursor cursor = this.getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null,
				null);

		while (cursor.moveToNext())
		{
			map = new HashMap<String, Object>();
			map.put("title", cursor.getString(cursor
					.getColumnIndex(MediaStore.Audio.Media.TITLE)));
			map.put("artist", cursor.getString(cursor
					.getColumnIndex(MediaStore.Audio.Media.ARTIST)));
			int duration = cursor.getInt(cursor
					.getColumnIndex(MediaStore.Audio.Media.DURATION));
			// Example: 3725000 ms gives 3725 s, so s = 5 and m = 62; then h = 1 and m = 2, giving
			// "01:02:05".
			duration /= 1000; // in second
			h = 0;
			s = duration % 60;
			m = duration / 60;
			if (m >= 60)
			{
				h = m / 60;
				m = m % 60;
			}
			map.put("duration", String.format("%02d:%02d:%02d", h, m, s));
			map.put("iv1", R.drawable.music_list_unsel);
			// The file path is kept for whoever receives the playlist; it is not bound to any
			// view.
			map.put("_data", cursor.getString(cursor
					.getColumnIndex(MediaStore.Audio.Media.DATA)));
			l.add(map);
		}
		cursor.close();

		return (l);
	}

	private View.OnClickListener mOnClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			Log.i(TAG, "onClick >>>>>");
			switch (view.getId())
			{
				case R.id.ib_mlist_cancel:
				{
					MListActivity.this.setResult(RESULT_CANCELED);
					MListActivity.this.finish();
					break;
				}
				case R.id.ib_mlist_add:
				{
					/* Remove unselected entries from list */
					Iterator<Map<String, Object>> iter = m_LList.iterator();
					// Iterator.remove is needed here, because removing from the list inside a
					// for-each loop would throw ConcurrentModificationException. This edits
					// m_LList itself.
					while (iter.hasNext())
					{
						if (!iter.next().get("iv1").equals(
								R.drawable.music_list_sel))
							iter.remove();
					}

					// The cast works because the list is an ArrayList of HashMaps holding Strings
					// and Integers, all of which are serializable.
					MListActivity.this.setResult(RESULT_OK, (new Intent()).putExtra("PLAYLIST", (Serializable)m_LList));
					MListActivity.this.finish();
					break;
				}
				default:
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mlist);
		Log.w(TAG, "onCreate >>>");

		// Set as the default so that leaving with Back reports a cancel.
		setResult(RESULT_CANCELED);
		/* UIs init */
		m_IBCancel = (ImageButton) findViewById(R.id.ib_mlist_cancel);
		if (m_IBCancel != null)
			m_IBCancel.setOnClickListener(mOnClickListener);

		m_IBAdd = (ImageButton) findViewById(R.id.ib_mlist_add);
		if (m_IBAdd != null)
			m_IBAdd.setOnClickListener(mOnClickListener);

		m_LList = getData();
		// The iv1 value is a drawable resource id, which SimpleAdapter shows as the image of the
		// iv1 ImageView.
		m_SAList = new SimpleAdapter(this, m_LList, R.layout.check_list_item, new String[]{"title", "artist", "duration", "iv1"}, new int[]{R.id.tv1, R.id.tv2, R.id.tv3, R.id.iv1});

		m_LVList = (ListView) findViewById(R.id.lv_mList_list);
		m_LVList.setAdapter(m_SAList);
		m_LVList.setOnItemClickListener(mOnItemClicklistener);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

}
