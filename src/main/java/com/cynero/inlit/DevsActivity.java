/*
 * Shows a screen where the user enters a router SSID and password, sends them through
 * BolbIntentService, and closes itself when a local ACTION_UPDATE_DEVS broadcast arrives. The
 * result starts as cancelled and the close button keeps it that way; the broadcast replaces it
 * with RESULT_OK plus the intent it received.
 */
package com.cynero.inlit;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.cynero.inlit_BT4.R;

/**
 * 	有关设备的操作页面
 * 	可以下发配网数据
 */
public class DevsActivity extends Activity {
    private static final String TAG = "DevicesActivity";
    
	// 供广播接收器接收广播消息
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Checking for a null action first keeps equals from being called on null; other
			// actions are ignored.
			if(intent.getAction() == null) {
				Log.w(TAG, "intent has no action, return now!");
			} else if(intent.getAction().equals("ACTION_UPDATE_DEVS")) {
				// 更新设备列表
				DevsActivity.this.setResult(Activity.RESULT_OK,intent);
	        	// The broadcast's own intent is passed back as the result data, so the opening
	        	// activity reads whatever extras the sender put there.
	        	DevsActivity.this.finish();
			}
		}
	};
	
    // 页面关闭按钮
    private ImageButton mibClose;   
    // 数据下发按钮
    private Button mBtnConfirm;
    // 点击事件监听器
    private View.OnClickListener mOnClickListener = new View.OnClickListener(){
    	@Override
		public void onClick(View v) {
    		Log.i(TAG, "onClick >>>>>"); 
			switch(v.getId()){
			// 页面关闭按钮被点击后
			case R.id.ib_close:
				// 返回上一页面
				setResult(Activity.RESULT_CANCELED);
	        	finish();
				break;
			// 数据下发按钮被点击后
			case R.id.b_confirm:
				// 构建数据下发Action
				Intent intent = new Intent();
				// The write request is not broadcast: it travels as the EXTRA_ORIGIN_INTENT extra
				// inside the service intent. The SSID and password are read from the text fields
				// at the moment of the click.
				intent.setAction("ACTION_WRITE_DATA");
				// 添加要下发的SSID
				intent.putExtra("EXTRA_ROUTER_SSID", ((EditText) findViewById(R.id.et_ssid)).getText().toString());
				// 添加要下发的PASSWORD
				intent.putExtra("EXTRA_ROUTER_PSWD", ((EditText) findViewById(R.id.et_pswd)).getText().toString());
				
				// 初始化意图服务的意图
		    	Intent ServiceIntent = new Intent(DevsActivity.this, BolbIntentService.class);
		    	// 加入要执行的动作
		    	ServiceIntent.putExtra("EXTRA_ORIGIN_INTENT", intent);
		    	// 启动意图服务
				DevsActivity.this.startService(ServiceIntent);
				break;
			default:
				break;
			}
		}
    };
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// 加载页面UI
        setContentView(R.layout.activity_devs);
        
    	Log.w(TAG, "onCreate >>>");
    	
    	// Set before any button can be pressed, so leaving through back also reports cancellation.
    	setResult(Activity.RESULT_CANCELED);
    	// 获取关闭按钮的句柄
		mibClose = (ImageButton) findViewById(R.id.ib_close);
    	// 设置关闭按钮的点击事件监听
    	mibClose.setOnClickListener(mOnClickListener);

		// 获取数据下发按钮句柄
    	mBtnConfirm = (Button) findViewById(R.id.b_confirm);
    	// 设置数据下发按钮的点击事件监听
    	mBtnConfirm.setOnClickListener(mOnClickListener);
    	
    	// 构建广播接收器的意图过滤
        IntentFilter filter = new IntentFilter();
        // 注册要过滤的Action类型
        filter.addAction("ACTION_UPDATE_DEVS");
        
        // 当收到设备列表更新广播消息时调用mReceiver
        LocalBroadcastManager.getInstance(DevsActivity.this).registerReceiver(mReceiver, filter);
    }

    @Override
    protected void onResume() {
        super.onResume();    	
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
    
    /**
     * Pairs with the registration in onCreate; without it the local broadcast manager keeps a
     * reference to this finished activity.
     */
    @Override
    protected void onDestroy() {  
        super.onDestroy();
        
        // 释放广播接收器
        LocalBroadcastManager.getInstance(DevsActivity.this).unregisterReceiver(mReceiver);
    } 
}
