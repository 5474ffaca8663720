package com.cynero.inlit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.SimpleAdapter;

import com.cynero.inlit_BT4.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs inside a parent activity: results and back presses go through getParent(), so it breaks
 * when started on its own.
 */
public class GroupsActivity extends Activity {
	private static final String TAG = "GroupsActivity";
	private List<Bulb> m_LBList = null;
	private List<Map<String, Object>> m_LMList = null;
	private SimpleAdapter mSAGrid;	
	private GridView mGVGrid;
	private AdapterView.OnItemClickListener mOnItemClicklistener = new AdapterView.OnItemClickListener(){
		
		@Override
		public void onItemClick(AdapterView<?> parent, // The AdapterView where the
				// click happened
				View view, // The view within the AdapterView that was clicked
				int position, // The position of the view in the adapter
				long id // The row id of the item that was clicked
				) {
			
			// The "group" key holds the bulb list that onActivityResult put there.
			GroupsActivity.this.getParent().setResult(
					Activity.RESULT_OK, 
					new Intent().putParcelableArrayListExtra("PARCEL",
							(ArrayList<Parcelable>)m_LMList.get(position).get("group")));
			finish();			
		}
	};

	private View.OnClickListener mOnClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.ib_menu:
				GroupsActivity.this.getParent().onBackPressed();
				break;				
			case R.id.ib_bulb_add:	
				// Request code 0 is the one onActivityResult checks when the new-group page
				// closes.
				startActivityForResult(
						new Intent(GroupsActivity.this, GroupNewActivity.class), 
						0);
				break;
			default:

				break;
			}
		}
	};
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_groups);
		Log.d(TAG, "onCreate >>>>>");
		// The parent's result starts as canceled, so returning without picking a grid item reports
		// no group.
		this.getParent().setResult(Activity.RESULT_CANCELED);
		// 获取菜单按钮的句柄
		ImageButton IBTmp = (ImageButton) findViewById(R.id.ib_menu);
		// 为菜单按钮设置点击事件监听器
		IBTmp.setOnClickListener(mOnClickListener);
		IBTmp = (ImageButton) findViewById(R.id.ib_bulb_add);
		// 检查句柄是否有效
		if (IBTmp != null) {
			// 为添加按钮设置点击事件监听器
			IBTmp.setOnClickListener(mOnClickListener);
		}
		// 构建要显示的列表		
		m_LMList = new ArrayList<Map<String, Object>>();
		// 构建列表适配器
		mSAGrid = new SimpleAdapter(this,       // Context 
				m_LMList,                       // Data source 
				R.layout.bulb_list_item,        // Layout to use 
				new String[]{"BRIGHT", "title",
				"hwid"},                        // Item descriptions 
				new int[]{R.id.tv1, R.id.tv2, R.id.tv3}     // Placeholder of respective items
				);
		// 获取控件的句柄
		mGVGrid = (GridView) findViewById(R.id.gv_bulbs);
		// 为控件绑定适配器
		mGVGrid.setAdapter(mSAGrid);
		// 设置控件的消息响应处理函数
		mGVGrid.setOnItemClickListener(mOnItemClicklistener);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume >>>>>");	

		
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG, "onPause >>>>>");
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy >>>>>");
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == 0){
			/**接收新建分组页面返回的信息*/
			if(resultCode == Activity.RESULT_OK){
				if(data != null){	
					ArrayList<Bulb> LBList = data.getParcelableArrayListExtra(Bulb.DATA_TAG_PARCEL);
					if (!LBList.isEmpty()) {
						// A cell shows the lamps' titles, and the first lamp's brightness and hwid
						List<String> LSTitles = new ArrayList<String>();
						for (Bulb BBulb : LBList) {
							LSTitles.add(BBulb.mTitle);
						}
						Map<String, Object> MMap = new HashMap<String, Object>();
						MMap.put("group", LBList);
						MMap.put("title", TextUtils.join(", ", LSTitles));
						MMap.put("hwid", LBList.get(0).mHWID);
						MMap.put("BRIGHT", LBList.get(0).getBright(0));
						m_LMList.add(MMap);
						mSAGrid.notifyDataSetChanged();
					}
				}
			}
		}
	}	
}
