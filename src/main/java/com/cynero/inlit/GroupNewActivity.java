/*
 * Lets the user pick bulbs for a new group from all bulbs in the database and returns the chosen
 * ones. onCreate loads the bulbs once into m_LBList and builds m_LMList, which holds one display
 * map per bulb at the same index. A tap flips a row's icon between the unselected and selected
 * drawables, and that icon is the only record of the selection. OK removes the unselected entries
 * from both lists in step and returns the remaining bulbs; cancel or back returns RESULT_CANCELED.
 */
package com.cynero.inlit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.cynero.inlit_BT4.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GroupNewActivity extends Activity {
	private static final String TAG = "GroupNewActivity";
	/**
	 * Holds the bulbs in the same order as m_LMList; entries are removed in place when OK is
	 * pressed.
	 */
	private List<Bulb> m_LBList = null;
	private List<Map<String, Object>> m_LMList = null;
	private SimpleAdapter m_SAList = null;
	private ListView m_LVList = null;
	private AdapterView.OnItemClickListener mOnItemClicklistener = new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, // The AdapterView where the
				// click happened
				View view, // The view within the AdapterView that was clicked
				int position, // The position of the view in the adapter
				long id // The row id of the item that was clicked
				) {
			// position indexes m_LMList directly; this matches the rows because the adapter is
			// built on this same list.
			Map<String, Object> MMap = m_LMList.get(position);
			if(MMap.get("iv1").equals(R.drawable.music_list_unsel)) {
				MMap.put("iv1", R.drawable.music_list_sel);
			} else {
				MMap.put("iv1", R.drawable.music_list_unsel);
			}		
			// The adapter holds this same map, so a change only needs a redraw.
			m_SAList.notifyDataSetChanged();
		}
	};
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.i(TAG, "onClick >>>>>"); 
			switch(v.getId()){
			case R.id.ib_groupdev_cancel:
				setResult(Activity.RESULT_CANCELED);
				finish();
				break;
			case R.id.ib_groupdev_ok:
				Iterator<Map<String, Object>> IIterMap = m_LMList.iterator();
				Iterator<Bulb> IIterBulb = m_LBList.iterator();
				// Both iterators advance together so the i-th map and the i-th bulb are kept or
				// removed as a pair; for example, with icons sel, unsel, sel, bulbs 0 and 2
				// remain.
				while(IIterMap.hasNext() && IIterBulb.hasNext()) {
					Map<String, Object> MMap = IIterMap.next();
					IIterBulb.next();
					if(!MMap.get("iv1").equals(R.drawable.music_list_sel)) {
						// 删除未选中的项
						IIterMap.remove();
						IIterBulb.remove();
					}
				}
				// The checked bulbs go back to the opener as the new group.
				setResult(Activity.RESULT_OK, new Intent().putParcelableArrayListExtra(Bulb.DATA_TAG_PARCEL, (ArrayList<Bulb>) m_LBList));
				finish();
				break;
			default:
				break;
			}
			
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 加载页面UI
		setContentView(R.layout.activity_new_group);

		Log.w(TAG, "onCreate >>>");
		
		// Default result, so closing without pressing OK reports cancellation.
		setResult(Activity.RESULT_CANCELED);
		// 获取返回按钮句柄
		ImageButton IBTmp = (ImageButton) findViewById(R.id.ib_groupdev_cancel);
		// 检查句柄是否有效
		if (IBTmp != null) {
			// 设置返回按钮点击事件监听器
			IBTmp.setOnClickListener(mOnClickListener);
		}
		
		// 获取完成按钮句柄
		IBTmp = (ImageButton) findViewById(R.id.ib_groupdev_ok);
		// 检查句柄是否有效
		if (IBTmp != null) {
			// 设置完成按钮的点击事件监听器
			IBTmp.setOnClickListener(mOnClickListener);
		}

		// 构建要显示的列表
		m_LMList = new ArrayList<Map<String, Object>>();
		// 构建列表适配器
		m_SAList = new SimpleAdapter(this,      // Context 
				m_LMList,                       // Data source 
				R.layout.check_list_item,       // Layout to use 
				new String[]{"hwid","title",
				"BRIGHT","iv1"},                // Item descriptions 
				new int[]{R.id.tv1, 
				R.id.tv2, R.id.tv3,
				R.id.iv1}                       // Placeholder of respective items
				);
		
		// 获取控件的句柄
		m_LVList = (ListView) findViewById(R.id.lv_groupdev_list);
		// 为控件绑定适配器
		m_LVList.setAdapter(m_SAList);
		// 设置控件的消息响应处理函数
		m_LVList.setOnItemClickListener(mOnItemClicklistener);
		m_LMList.clear(); // 清空页面待显示数据 
		// The database is open only around queryAll; the bulb list is read once here and is not
		// refreshed in onResume.
		BulbDBManager.openBulbs(this); // 打开数据库
		m_LBList = BulbDBManager.queryAll();
		BulbDBManager.closeBulbs(); // 关闭数据库
		Iterator<Bulb> IIter = m_LBList.iterator(); // 生成列表数据迭代器
		while(IIter.hasNext()) { // 对每一项都更新
			Map<String, Object> MMap = new HashMap<String, Object>();
			Bulb BBulb = IIter.next();
			
			// Every row starts unselected.
			MMap.put("iv1", R.drawable.music_list_unsel);		
			MMap.put("hwid", BBulb.mHWID);	
			MMap.put("title", BBulb.mTitle);
			// Brightness is shown as a percentage string; for example, 75 becomes "75%".
			MMap.put("BRIGHT", String.format("%d%%",BBulb.getBright(0)));		
			m_LMList.add(MMap);
		}
		
		// 打印调试
		Log.d(TAG, m_LMList.toString());
		
		// 刷新到页面
		m_SAList.notifyDataSetChanged();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
