/*
 * Drives a music player screen that talks to MusicIntentService only through startService calls,
 * each wrapping the real action in an EXTRA_ORIGIN_INTENT, and gets replies as local broadcasts
 * with the same action names. On resume it registers the receiver and posts a runnable that asks
 * for the playlist. The list reply switches the runnable to asking for playback info, and each
 * info reply that reports playing schedules the next request a second later. The playlist is one
 * ArrayList shared with the SimpleAdapter, so every change is made in place and followed by
 * notifyDataSetChanged. Button, row and seek bar listeners edit that list or send commands, and
 * the service's next reply updates the controls.
 */
package com.cynero.inlit;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.cynero.inlit_BT4.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MusicActivity extends Activity  {
 
	private static final String TAG = "MusicActivity";
	/**
	 * Parcelable read from the launching intent's PARCEL extra and passed on to ColourActivity by
	 * the ib_cfg button.
	 */
	private Bulb m_BBulb;
	private ListView m_LVList;
	/**
	 * Chooses which request m_RRunnable sends: it is true from onResume until the first list reply
	 * arrives.
	 */
	private boolean m_bResumming = true;
	/**
	 * Last playback state reported by the service; it picks the play icon, the playing or paused
	 * row marker, and whether the receiver schedules another poll.
	 */
	private int m_iState = MusicIntentService.STATE_STOPPED;
	private Handler m_HHandler=null;
	private ViewSwitcher m_VSSwitcher=null;
	public static HistVisualizerView m_HVVView = null;
	private SimpleAdapter m_SAList;
	/**
	 * Backing list of the adapter, created by updateList(null) in onCreate. It is cleared or
	 * edited in place and never reassigned, because the adapter keeps this same reference. Each
	 * map holds title, artist, duration, _data, and the iv1 (selection) and iv2 (now playing)
	 * icons.
	 */
	private List<Map<String,Object>> m_LList = null;	
	private ImageButton m_IBEdit = null;
	/**
	 * True while the playlist is in edit mode, where row taps toggle selection instead of choosing
	 * a track.
	 */
	private boolean m_bEdit = false;
	/**
	 * Selection state that ib_plist_sel applies to every row, and the state rows take when edit
	 * mode is entered.
	 */
	private boolean m_bSel = true;
	private ImageButton m_IBList = null;
	private ImageButton m_IBRdm = null;
	private ImageButton m_IBMode = null;
	private int m_iMode = MusicIntentService.MODE_REPEAT_NO;
	private ImageButton m_IBPlay = null;
	private ImageButton m_IBPrev = null;
	private ImageButton m_IBNext = null;
	/**
	 * Row that currently shows the now-playing icon; -1 means none, so the first track reply has
	 * nothing to clear.
	 */
	private int m_iPrvLoc = -1;
	private int m_iCurLoc = 0;
	private SeekBarView m_SBVSeekBar;
	/**
	 * True while the user drags the seek bar thumb; it blocks position updates from replies.
	 */
	private boolean m_bTrackingTouch = false;
	
	// On resume the playlist is requested first, afterwards only the playback info
	private Runnable m_RRunnable = new Runnable() {
		@Override
		public void run() {
			if(m_bResumming)
			{
				// Replies come back through m_BRReceiver, which onResume registers before this
				// runnable is first posted.
				Intent ServiceIntent = new Intent(MusicActivity.this,MusicIntentService.class);
	    		ServiceIntent.putExtra("EXTRA_ORIGIN_INTENT", new Intent().setAction("ACTION_REQUEST_LIST"));
	    		startService(ServiceIntent);
			}
			else
			{
				Intent ServiceIntent = new Intent(MusicActivity.this,MusicIntentService.class);
	    		ServiceIntent.putExtra("EXTRA_ORIGIN_INTENT", new Intent().setAction("ACTION_REQUEST_INFO"));
	    		startService(ServiceIntent);
			}
				
		}
	};
	private BroadcastReceiver m_BRReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("ACTION_REQUEST_LIST"))
			{
				if(intent.hasExtra("EXTRA_LIST"))
				{	
					// Clearing first leaves updateList nothing to compare against, so a list reply
					// replaces the whole playlist instead of merging into it.
					m_LList.clear();
					updateList((List<Map<String,Object>>) intent.getSerializableExtra("EXTRA_LIST"));
					m_SAList.notifyDataSetChanged();
				}
				if(intent.hasExtra("EXTRA_MODE"))
				{
					m_iMode = intent.getIntExtra("EXTRA_MODE", m_iMode);
					updatePlayMode(m_iMode);
				}
				// Dropping the flag before posting makes the runnable's next run ask for playback
				// info, so the list is fetched once per resume.
				m_bResumming = false;
				if(m_HHandler != null)
				{
					m_HHandler.post(m_RRunnable);
				}

			}
			else
			if(intent.getAction().equals("ACTION_REQUEST_INFO"))
			{
				// Only a state reply can schedule the next poll, so a paused or stopped state ends
				// polling until ib_play is pressed or the activity resumes.
				if(intent.hasExtra("EXTRA_STATE"))
				{
					m_iState = intent.getIntExtra("EXTRA_STATE", m_iState);
					Log.d(TAG,"m_iState="+m_iState);
					updatePlayCtrl(m_iState);
					// keep polling once a second while playing
					if(m_iState == MusicIntentService.STATE_STARTED && m_HHandler != null)
					{
						m_HHandler.postDelayed(m_RRunnable,1000);
					}
				}
				if(intent.hasExtra("EXTRA_TRACK"))
				{
					m_iCurLoc = intent.getExtras().getInt("EXTRA_TRACK", m_iCurLoc);
					if(m_LList != null)
					{	
						// Example: with a previous row of 2, a current row of 3 and five rows, row
						// 2 loses its icon and row 3 gets the play or pause icon. The bounds
						// checks skip any index outside the list, such as the initial -1.
						if((m_iPrvLoc != m_iCurLoc) && (m_iPrvLoc<m_LList.size())&&(m_iPrvLoc>=0))
							m_LList.get(m_iPrvLoc).put("iv2",null);
						if((m_iCurLoc<m_LList.size())&&(m_iCurLoc>=0))
						{	
							if(m_iState == MusicIntentService.STATE_STARTED)
								m_LList.get(m_iCurLoc).put("iv2", R.drawable.music_list_play);
							else
								m_LList.get(m_iCurLoc).put("iv2", R.drawable.music_list_pause);
						}
						m_SAList.notifyDataSetChanged();
						// Remembered so the next track change can clear this row's icon.
						m_iPrvLoc = m_iCurLoc;
					}
				}
				// The same millisecond value feeds both the duration label, formatted by
				// Msec2Time, and the seek bar range.
				if(intent.hasExtra("EXTRA_DURATION"))
				{
					TextView TV = (TextView)findViewById(R.id.tv_play_duration);
					if(TV != null)
					{
						TV.setText(MusicIntentService.Msec2Time(intent.getExtras().getInt("EXTRA_DURATION",0)));
					}
					if(m_SBVSeekBar != null)
						m_SBVSeekBar.setRange(intent.getExtras().getInt("EXTRA_DURATION",0),0);
				}
				// Skipped while the thumb is being dragged, so a poll does not move the cursor
				// under the user's finger.
				if(intent.hasExtra("EXTRA_POSITION") && !m_bTrackingTouch)
				{
					TextView TV = (TextView)findViewById(R.id.tv_play_cur_pos);
					if(TV != null)
					{
						TV.setText(MusicIntentService.Msec2Time(intent.getExtras().getInt("EXTRA_POSITION",0)));
					}
					if(m_SBVSeekBar != null)
						m_SBVSeekBar.setCursor(intent.getExtras().getInt("EXTRA_POSITION",0));
				}
			}
		}
	};
	
	// Appends the entries of LList whose "_data" is not yet in the list
	private List<Map<String,Object>> updateList(List<Map<String,Object>> LList)
	{
		if(m_LList == null)
			m_LList = new ArrayList<Map<String,Object>>();
		if(LList != null)
		{
			Iterator<Map<String,Object>> iterDst = m_LList.iterator();
			while(iterDst.hasNext())
			{
				Map<String,Object> m_MDst = iterDst.next();
				// Every existing entry loses its now-playing marker here; a later info reply
				// carrying EXTRA_TRACK sets it again.
				m_MDst.remove("iv2");
				Iterator<Map<String,Object>> iterSrc = LList.iterator();
				while(iterSrc.hasNext())
				{
					Map<String,Object> m_MSrc = iterSrc.next();
					// Matches are removed from the incoming list itself, so the caller's list is
					// changed. Each existing entry drops at most one match, because of the break.
					// Example: current A,B and incoming B,C leaves incoming as C, and the result
					// is A,B,C.
					if(m_MDst.get("_data").equals(m_MSrc.get("_data")))
					{
						iterSrc.remove();
						break;
					}
				}
			}
			m_LList.addAll(LList);
		}
		return m_LList;
	}
	private void updatePlayCtrl(int iState)
	{
	
		// The icon shows pause while playing and play otherwise, matching the command ib_play
		// sends next.
		if(m_iState == MusicIntentService.STATE_STARTED)
			m_IBPlay.setImageResource(R.drawable.music_pause);
		else
			m_IBPlay.setImageResource(R.drawable.music_play);
	
	}
	/**
	 * The modes show as sequential, repeat and single; the ib_mode click cycles through them in
	 * that order. Other values leave the icon unchanged.
	 */
	private void updatePlayMode(int iMode)
	{
		switch(iMode)
		{
			case MusicIntentService.MODE_REPEAT_NO:
	            m_IBMode.setImageResource(R.drawable.music_seq);
	            break;
	        case MusicIntentService.MODE_REPEAT_ALL:
	        	m_IBMode.setImageResource(R.drawable.music_rpt);
	            break;
	        case MusicIntentService.MODE_REPEAT_SGL:
	        	m_IBMode.setImageResource(R.drawable.music_sgl);
	            break;
			default:
		}
	}
	/**
	 * Handles every button set up in onCreate. Commands go to the service, and the screen waits
	 * for the next reply instead of assuming the result.
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() 
	{
		@Override
	    public void onClick(View v) {
	        switch(v.getId())
	        {
	        	case R.id.ib_menu:
	        		Log.d(TAG,"onClick of ib_menu");
	        		onBackPressed();
	        		break;
	            case R.id.ib_cfg:
	            	startActivityForResult(new Intent(MusicActivity.this,ColourActivity.class).putExtra("PARCEL", m_BBulb), 0);
	                break;
	            case R.id.ib_rdm:
	            	// Shuffles in place and sends the whole reordered list, so the service's order
	            	// follows what the screen shows.
	            	Collections.shuffle(m_LList);
	            	m_SAList.notifyDataSetChanged();
	            	startService(new Intent(MusicActivity.this,MusicIntentService.class)
					.putExtra("EXTRA_ORIGIN_INTENT", 
							new Intent()
				    		.setAction("ACTION_UPDATE_LIST")
				    		.putExtra("EXTRA_LIST", (Serializable)m_LList))
				    );
	            	break;
	            case R.id.ib_list:
	            	Log.d(TAG,"onClick of ib_list");
	            	// The switcher holds the two children added in onCreate, so showNext flips
	            	// between the visualizer and the playlist.
	            	m_VSSwitcher.showNext();
	            	break;
	            case R.id.ib_mode:
	            	Log.d(TAG,"onClick of ib_mode, m_iMode:"+m_iMode);
            		// Wraps after the last mode, so the mode always stays in range.
            		if(++m_iMode>MusicIntentService.MODE_REPEAT_SGL)
            			m_iMode = MusicIntentService.MODE_REPEAT_NO;
	            	updatePlayMode(m_iMode);
	            	// The new mode goes to the service through ACTION_UPDATE_LIST with only
	            	// EXTRA_MODE set.
	            	startService(new Intent(MusicActivity.this,MusicIntentService.class)
					.putExtra("EXTRA_ORIGIN_INTENT", 
							new Intent()
				    		.setAction("ACTION_UPDATE_LIST")
				    		.putExtra("EXTRA_MODE", m_iMode))
				    );
	            	break;
	            case R.id.ib_play:
	            	Log.d(TAG,"onClick of ib_play,m_iState:"+m_iState);
	            	// STATE_STARTED is the value the receiver treats as playing, so play toggles to
	            	// pause there and every other state sends play.
	            	switch(m_iState)
	            	{
	            		case MusicIntentService.STATE_STARTED:
	            			startService(new Intent(MusicActivity.this,MusicIntentService.class)
		            		.putExtra("EXTRA_ORIGIN_INTENT", new Intent().setAction("ACTION_PAUSE")));
	            			break;
	            		default:
	    	            	startService(new Intent(MusicActivity.this,MusicIntentService.class)
	    	            	.putExtra("EXTRA_ORIGIN_INTENT", new Intent().setAction("ACTION_PLAY")));
	            			break;
	            	}
	            	// Posting at once refreshes the state and restarts polling, which stops
	            	// whenever a reply reports anything other than started.
	            	if(m_HHandler != null)
						m_HHandler.post(m_RRunnable); 
	            	break;
	            case R.id.ib_prev:
	            	Log.d(TAG,"onClick of ib_prev");
	            	startService(new Intent(MusicActivity.this,MusicIntentService.class)
	            	.putExtra("EXTRA_ORIGIN_INTENT", new Intent().setAction("ACTION_PREV")));
	            	break;
	            case R.id.ib_next:
	            	Log.d(TAG,"onClick of ib_next");
	            	startService(new Intent(MusicActivity.this,MusicIntentService.class)
	            	.putExtra("EXTRA_ORIGIN_INTENT", new Intent().setAction("ACTION_NEXT")));
	            	break;
	            case R.id.ib_plist_edit:
	            	// Only entries that already have an iv1 key are touched. Leaving edit mode
	            	// sets iv1 to null, which keeps the key, so the same entries take part the
	            	// next time.
	            	m_bEdit = m_bEdit?false:true;
	            	m_IBEdit.setImageResource(m_bEdit?R.drawable.music_list_norm:R.drawable.music_list_edit);
	            	findViewById(R.id.ib_plist_add).setVisibility(m_bEdit?View.VISIBLE:View.INVISIBLE);
	            	findViewById(R.id.ib_plist_rmv).setVisibility(m_bEdit?View.VISIBLE:View.INVISIBLE);
	            	findViewById(R.id.ib_plist_sel).setVisibility(m_bEdit?View.VISIBLE:View.INVISIBLE);
	            	if(m_LList != null)
	            	{
		            	Iterator<Map<String,Object>> iter = m_LList.iterator();
		            	while(iter.hasNext())
		            	{	
		            		Map<String,Object> m_M = iter.next();
		            		if(m_M.containsKey("iv1"))
		            		{	m_M.put("iv1", m_bEdit?(m_bSel?R.drawable.music_list_sel:R.drawable.music_list_unsel):null);
		            		}
		            	}
		            	m_SAList.notifyDataSetChanged();
	            	}
	                break;
	            case R.id.ib_plist_add:
	            	startActivityForResult(new Intent(MusicActivity.this,MListActivity.class), 0);
	                break;
	            case R.id.ib_plist_rmv:
	            	if(m_LList != null)
	            	{
		            	Iterator<Map<String,Object>> iter = m_LList.iterator();
		            	while(iter.hasNext())
		            	{	
		            		Map<String,Object> m_M = iter.next();
		            		if(m_M.containsKey("iv1"))
		            		{	
		            			// Removal goes through the iterator, so the list can shrink during
		            			// the loop.
		            			if(m_M.get("iv1").equals(R.drawable.music_list_sel))
		            				iter.remove();
		            		}
		            	}
		            	m_SAList.notifyDataSetChanged();

	            	}
	            	// The pruned list is sent back so the service's playlist matches the screen.
	            	startService(new Intent(MusicActivity.this,MusicIntentService.class)
					.putExtra("EXTRA_ORIGIN_INTENT", 
							new Intent()
				    		.setAction("ACTION_UPDATE_LIST")
				    		.putExtra("EXTRA_LIST", (Serializable)m_LList))
				    );
	                break;
	            case R.id.ib_plist_sel:
	            	// Applies one state to every entry with an iv1 key, so this button acts as
	            	// select all or deselect all.
	            	m_bSel = m_bSel?false:true;
	            	ImageButton m_IBSel = (ImageButton)findViewById(R.id.ib_plist_sel);
	            	m_IBSel.setImageResource(m_bSel?R.drawable.music_list_sel:R.drawable.music_list_unsel);
	            	if(m_LList != null)
	            	{
		            	Iterator<Map<String,Object>> iter = m_LList.iterator();
		            	while(iter.hasNext())
		            	{	
		            		Map<String,Object> m_M = iter.next();
		            		if(m_M.containsKey("iv1"))
		            			m_M.put("iv1", m_bSel?R.drawable.music_list_sel:R.drawable.music_list_unsel);
		            	}
		            	m_SAList.notifyDataSetChanged();
	            	}
	                break;
	        }
	    }
	};
	/**
	 * Row taps toggle selection in edit mode and otherwise choose a track to play.
	 */
	private AdapterView.OnItemClickListener mOnItemClicklistener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent,View view,int position,long id) 
		{
			if(m_bEdit)
			{
				Map<String,Object> m_M = m_LList.get(position);
				// Any value other than the unselected icon, the selected icon included, turns
				// unselected, so each tap flips the mark.
				if(m_M.get("iv1").equals(R.drawable.music_list_unsel))
				{
					m_M.put("iv1", R.drawable.music_list_sel);
				}
				else
				{
					m_M.put("iv1", R.drawable.music_list_unsel);
				}
				m_SAList.notifyDataSetChanged();
			}
			else
            {
            	// Outside edit mode, the tapped row's index in m_LList is sent as EXTRA_TRACK for
            	// the service to play.
            	Intent ServiceIntent = new Intent(MusicActivity.this,MusicIntentService.class);
            	ServiceIntent.putExtra("EXTRA_ORIGIN_INTENT",
        		new Intent()
        		.setAction("ACTION_UPDATE_LIST")
        		.putExtra("EXTRA_TRACK", position));
        		startService(ServiceIntent);
            }
		}
	};
	/**
	 * Dragging only updates the position label, and the actual seek is sent once, when the drag
	 * ends.
	 */
	private SeekBarView.onSeekBarChangeListener m_onSeekBarChangeListener = new SeekBarView.onSeekBarChangeListener() 
	{
		@Override
		public void onStartTrackingTouch(SeekBarView SBV) 
		{
			Log.d(TAG,"onStartTrackingTouch");
			m_bTrackingTouch = true;
		}
		@Override
		public void onStopTrackingTouch(SeekBarView SBV) 
		{
			Log.d(TAG,"onStopTrackingTouch");
			// Clearing the flag first lets the next position poll move the cursor again.
			m_bTrackingTouch = false;
			
			Intent ServiceIntent = new Intent(MusicActivity.this,MusicIntentService.class);
        	ServiceIntent.putExtra("EXTRA_ORIGIN_INTENT",
    		new Intent()
    		.setAction("ACTION_SEEK")
    		.putExtra("EXTRA_SEEK_TO", (int)m_SBVSeekBar.getCursor()));
    		startService(ServiceIntent);
		}
		@Override
		public void onTrackingChanged(SeekBarView SBV) 
		{
			Log.d(TAG,"onTrackingChanged");
			TextView TV = (TextView)findViewById(R.id.tv_play_cur_pos);
			if(TV != null)
			{
				TV.setText(MusicIntentService.Msec2Time((int)SBV.getCursor()));
			}
		}
		
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		 
		  super.onCreate(savedInstanceState);
	      setContentView(R.layout.activity_music);
		    
	      if(getIntent().hasExtra("PARCEL"))
	      {
	    	  	m_BBulb = getIntent().getExtras().getParcelable("PARCEL");
	      }
	      
	      // Created on the main thread, so the runnable and its delayed reposts run there
	      // alongside the receiver.
	      m_HHandler = new Handler();
	      
	      
	      ImageButton m_IButton = (ImageButton)this.findViewById(R.id.ib_menu);
	      m_IButton.setOnClickListener(mOnClickListener);
	      m_IButton = (ImageButton)this.findViewById(R.id.ib_cfg);
	      m_IButton.setOnClickListener(mOnClickListener);
	      
	      // findViewById searches the whole content view, so hvv_hist is found only after the
	      // visualizer layout has been added. m_HVVView is static, so code outside this activity
	      // can reach the view.
	      m_VSSwitcher = (ViewSwitcher) findViewById(R.id.vs_music_switcher);
	      if(m_VSSwitcher != null)
	      {
	    	  m_VSSwitcher.addView(View.inflate(this, R.layout.layout_visualizer, null));
	    	  m_VSSwitcher.addView(View.inflate(this, R.layout.layout_playlist, null));
	    	  m_HVVView = (HistVisualizerView)findViewById(R.id.hvv_hist);
	      }
	      
	      // The edit, add, remove and select buttons start in the state m_bEdit and m_bSel give
	      // them, so their first click toggles from that state.
	      m_IBEdit = (ImageButton)this.findViewById(R.id.ib_plist_edit);
	      if(m_IBEdit != null)
	      {
	    	  m_IBEdit.setImageResource(m_bEdit?R.drawable.music_list_norm:R.drawable.music_list_edit);
	    	  m_IBEdit.setOnClickListener(mOnClickListener);  
	    	  ImageButton m_IB= (ImageButton)this.findViewById(R.id.ib_plist_add);
	    	  m_IB.setVisibility(m_bEdit?View.VISIBLE:View.INVISIBLE);
	    	  m_IB.setOnClickListener(mOnClickListener);
	    	  m_IB= (ImageButton)this.findViewById(R.id.ib_plist_rmv);
	    	  m_IB.setVisibility(m_bEdit?View.VISIBLE:View.INVISIBLE);
	    	  m_IB.setOnClickListener(mOnClickListener);
	    	  m_IB= (ImageButton)this.findViewById(R.id.ib_plist_sel);
	    	  m_IB.setVisibility(m_bEdit?View.VISIBLE:View.INVISIBLE);
	    	  m_IB.setImageResource(m_bSel?R.drawable.music_list_sel:R.drawable.music_list_unsel);
	    	  m_IB.setOnClickListener(mOnClickListener);
	      }
	      
	      m_IBList = (ImageButton)this.findViewById(R.id.ib_list);
	      if(m_IBList != null)
	    	  m_IBList.setOnClickListener(mOnClickListener);
	      m_IBRdm = (ImageButton)this.findViewById(R.id.ib_rdm);
	      if(m_IBRdm != null)
	    	  m_IBRdm.setOnClickListener(mOnClickListener);
	      m_IBMode = (ImageButton)this.findViewById(R.id.ib_mode);
	      if(m_IBMode != null)
	    	  m_IBMode.setOnClickListener(mOnClickListener);
	      m_IBPlay = (ImageButton)this.findViewById(R.id.ib_play);
	      if(m_IBPlay != null)
	    	  m_IBPlay.setOnClickListener(mOnClickListener);
	      m_IBPrev = (ImageButton)this.findViewById(R.id.ib_prev);
	      if(m_IBPrev != null)
	    	  m_IBPrev.setOnClickListener(mOnClickListener);
	      m_IBNext = (ImageButton)this.findViewById(R.id.ib_next);
	      if(m_IBNext != null)
	    	  m_IBNext.setOnClickListener(mOnClickListener);
	      
	      m_SBVSeekBar = (SeekBarView)findViewById(R.id.sbv_play_seekbar);
	      
	      if(m_SBVSeekBar != null)
	      {
	    	  m_SBVSeekBar.init(R.drawable.music_seekbar_thumb, 1000,0,1.0f,this.getResources().getDimension(R.dimen.activity_horizontal_margin), this.getResources().getDimension(R.dimen.activity_horizontal_margin));
	    	  // From here on, drags on the bar reach m_onSeekBarChangeListener.
	    	  m_SBVSeekBar.setSeekBarChangeListener(m_onSeekBarChangeListener);
	      }
	           
	      // updateList(null) creates the empty backing list, and handing the adapter that same
	      // object lets later in-place edits show after notifyDataSetChanged. The key and view
	      // arrays pair by index, so title goes to tv1 and iv2 goes to iv2.
	      m_SAList = new SimpleAdapter(this, 
					updateList(null), 
					R.layout.check_list_item,
					new String[]{"title","artist","duration","iv1","iv2"},
					new int[]{R.id.tv1,R.id.tv2,R.id.tv3,R.id.iv1,R.id.iv2}); 
	      m_LVList = (ListView)this.findViewById(R.id.lv_PList_list);
		  m_LVList.setAdapter(m_SAList);
	      m_LVList.setOnItemClickListener(mOnItemClicklistener);
	      
	      if(getIntent().hasExtra("PARCEL"))
	      {
	    	  	m_BBulb = getIntent().getExtras().getParcelable("PARCEL");
	    	  	if(null == m_BBulb)
	    	  	{
	    	  		Log.d(TAG,"m_BBulb == null, abort!");
	    	  	}
	      }
	      
	}
	@Override
	protected void onDestroy() {
		 
		  super.onDestroy();
	}
	@Override
	protected void onResume() {
		 
		  super.onResume(); 
		  
		  // Set on every resume, so the polling cycle always starts by fetching the playlist
		  // again.
		  m_bResumming = true;
		  
		  IntentFilter FFilter = new IntentFilter();
    	  FFilter.addAction("ACTION_REQUEST_INFO");
    	  FFilter.addAction("ACTION_REQUEST_LIST");
    	  
    	  // The receiver is registered before the first post so that the reply to that request can
    	  // be delivered.
    	  LocalBroadcastManager.getInstance(this).registerReceiver(m_BRReceiver, FFilter);
    	  if(m_HHandler != null)
		  		m_HHandler.post(m_RRunnable);
		  
	}
	@Override
	protected void onPause() {
		 
		  super.onPause(); 
		  
		  // Removing pending posts ends the polling loop, and unregistering stops replies from
		  // reaching views while the screen is paused.
		  if(m_HHandler != null)
		  		m_HHandler.removeCallbacks(m_RRunnable);
		  LocalBroadcastManager.getInstance(this).unregisterReceiver(m_BRReceiver);
		  
	}
	
	@Override
	public void onBackPressed() { 	
		// Reports RESULT_CANCELED to the caller, and ib_menu reuses this path.
		setResult(Activity.RESULT_CANCELED); 
		finish(); 
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // ColourActivity and MListActivity are both started with request code 0, so a result is
	    // told apart only by its PLAYLIST extra.
	    if (resultCode == RESULT_OK)
	    {
	    	if (data.hasExtra("PLAYLIST"))
	    	{
	    		// Merged, not replaced: entries whose _data is already listed are skipped, and
	    		// then the full list goes to the service.
	    		updateList((List<Map<String,Object>>) data.getSerializableExtra("PLAYLIST"));
	    		m_SAList.notifyDataSetChanged();
	    		startService(new Intent(MusicActivity.this,MusicIntentService.class)
	    		.putExtra("EXTRA_ORIGIN_INTENT", 
						new Intent()
			    		.setAction("ACTION_UPDATE_LIST")
			    		.putExtra("EXTRA_LIST", (Serializable)m_LList))
			    );

	    	}
	    }
	}
}
