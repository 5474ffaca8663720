/*
 * Plays a list of audio files with one process-wide MediaPlayer, driven by commands that arrive as
 * an Intent nested under EXTRA_ORIGIN_INTENT and are handled one at a time in onHandleIntent. The
 * player, its Equalizer and Visualizer, the track list, current index, repeat mode and a hand-kept
 * state code all sit in static fields, so they outlive each service instance. The do* methods move
 * m_iState through the player's lifecycle by calling each other to reach a needed state. Replies
 * go out as local broadcasts, and each FFT capture is shown in the activity's view and forwarded
 * to BolbIntentService.
 */
package com.cynero.inlit;

import android.app.IntentService;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Visualizer;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class MusicIntentService extends IntentService {

    private static final String TAG = "MusicIntentService";
    private static final String CLASS_NAME = "MusicIntentService";

    /**
     * State codes that mirror the MediaPlayer lifecycle; their numeric order matters, because the
     * info request treats any code below STATE_PREPARED as having no known duration.
     */
    public static final int STATE_IDLE = 0, STATE_INITIALIZED = 1, STATE_PREPARING = 2, STATE_PREPARED = 3, STATE_STARTED = 4, STATE_PAUSED = 5, STATE_STOPPED = 6, STATE_COMPLETED = 7;
    /**
     * Repeat modes read by the completion listener; a mode value outside these three matches no
     * case there, so playback simply stops at the end of a track.
     */
    public static final int MODE_REPEAT_NO =0, MODE_REPEAT_ALL = 1, MODE_REPEAT_SGL =2;

    /**
     * Command actions, read from the nested origin intent rather than from the intent that started
     * the service.
     */
    public static final String ACTION_PLAY = "ACTION_PLAY";
    public static final String ACTION_STOP = "ACTION_STOP";
    public static final String ACTION_PAUSE = "ACTION_PAUSE";
    public static final String ACTION_PREV = "ACTION_PREV";
    public static final String ACTION_NEXT = "ACTION_NEXT";
    public static final String ACTION_SEEK = "ACTION_SEEK";
    public static final String ACTION_RELEASE = "ACTION_RELEASE";

    /**
     * These three are commands too, and the two request actions are also reused as the action of
     * the reply broadcast.
     */
    public static final String ACTION_REQUEST_INFO = "ACTION_REQUEST_INFO";
    public static final String ACTION_UPDATE_LIST = "ACTION_UPDATE_LIST";
    public static final String ACTION_REQUEST_LIST = "ACTION_REQUEST_LIST";

    /**
     * Extra keys shared by commands and replies; EXTRA_ORIGIN_INTENT carries the nested command
     * intent itself.
     */
    public static final String EXTRA_ORIGIN_INTENT = "EXTRA_ORIGIN_INTENT";
    public static final String EXTRA_SEEK_TO = "EXTRA_SEEK_TO";
    public static final String EXTRA_STATE = "EXTRA_STATE";
    public static final String EXTRA_TRACK = "EXTRA_TRACK";
    public static final String EXTRA_DURATION = "EXTRA_DURATION";
    public static final String EXTRA_POSITION = "EXTRA_POSITION";
    public static final String EXTRA_MODE = "EXTRA_MODE";
    public static final String EXTRA_LIST = "EXTRA_LIST";

    /**
     * Formats milliseconds as hours, minutes and seconds, dropping the leftover milliseconds; for
     * example 3723500 gives 3723 seconds, so 3 seconds and 62 minutes, which becomes 1 hour and 2
     * minutes, producing "01:02:03".
     */
    public static String Msec2Time(int iMsec){
        int iText = iMsec / 1000;
        int iHur = 0, iMin = 0, iSec = 0;
        iSec = iText % 60;
        iMin = iText / 60;
        if (iMin >=60){
            iHur = iMin / 60;
            iMin = iMin % 60;
        }
        return String.format("%02d:%02d:%02d",iHur,iMin,iSec);
    }

    /**
     * Static so that a later service instance reuses the same player, effects and playlist instead
     * of building new ones.
     */
    private static MediaPlayer m_MPMediaPlayer = null;
    private static Visualizer m_VVisualizer = null;
    private static Equalizer m_EEqualizer = null;
    /**
     * Playlist entries; each map is expected to hold the file path under the key "_data".
     */
    private static List<Map<String, Object>> m_LList = null;
    /**
     * Index into m_LList of the current track; setData loads nothing when it is past the end.
     */
    private static int m_iSrc = 0 ;
    private static int m_iMode = MODE_REPEAT_NO;
    /**
     * Tracked by hand rather than queried from the player, and read by every do* method to pick
     * its step.
     */
    private static int m_iState = STATE_IDLE;
    private Bulb m_BBulb;

    /**
     * Registered in onCreate for FFT data only, so the waveform callback receives nothing and is
     * left empty.
     */
    private Visualizer.OnDataCaptureListener mOnDataCaptureListener = new Visualizer.OnDataCaptureListener(){
        @Override
        public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes,
                                          int samplingRate) {
        }

        @Override
        public void onFftDataCapture(Visualizer visualizer, byte[] fft,
                                     int samplingRate) {
            // One value per bin, half the byte count, since each bin uses two bytes; a 128-byte
            // capture gives 64 bins.
            int[] bHist = new int[fft.length/2];
            int j = 0;

            // magnitude of each FFT bin from its real/imaginary byte pair
            bHist[0] = (int)Math.hypot(fft[0], fft[1]);
            // Bin i reads bytes 2i and 2i+1 because j trails by two; with 64 bins the last pass
            // reads bytes 126 and 127.
            for(int i=1; i < bHist.length; i++) {
                bHist[i] = (int)Math.hypot(fft[j+2],  fft[j+3]);
                j = j+2;
            }

            // Static view reference; throws if the activity has not set it before capture starts.
            // It computes this capture's data word, which is sent below.
            MusicActivity.m_HVVView.updateView(bHist);

            // Wraps the write command in the same EXTRA_ORIGIN_INTENT envelope that this service's
            // own onHandleIntent expects.
            Intent intent = new Intent();
            intent.setAction("ACTION_WRITE_DATA");
            intent.putExtra("EXTRA_DATA_CBWRGB", HistVisualizerView.m_lCurData);
            Intent ServiceIntent = new Intent(MusicIntentService.this, BolbIntentService.class);
            ServiceIntent.putExtra("EXTRA_ORIGIN_INTENT",intent);
            startService(ServiceIntent);
        }
    };


    /**
     * Left empty because doPrepare calls the blocking prepare() and sets STATE_PREPARED itself.
     */
    private MediaPlayer.OnPreparedListener mOnPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
        }
    };

    private MediaPlayer.OnSeekCompleteListener mOnSeekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(MediaPlayer mp) {
            // doSeek pauses a started player before seeking, so playback resumes only here and
            // only if the state still says started.
            if (m_iState == STATE_STARTED) {
                doPlay();
            }
        }
    };


    /**
     * Runs when a track ends; at that moment m_iState still reads STATE_STARTED, which makes
     * doNext load and start the following track.
     */
    private MediaPlayer.OnCompletionListener mOnCompletionListener = new MediaPlayer.OnCompletionListener(){
        @Override
        public void onCompletion(MediaPlayer mp) {
            Log.d(CLASS_NAME, "onCompletion >>>>>");
            switch(m_iMode){
                // Advances only while a later track exists; after the last one the visualizer is
                // switched off and the state is marked completed.
                case MODE_REPEAT_NO:
                    if (m_iSrc + 1 < m_LList.size()){
                        doNext();
                        // An idle state here means doNext loaded nothing playable; doSeek(0) then
                        // sets the source and prepares it without starting it.
                        if (m_iState == STATE_IDLE){
                            doSeek(0);
                        }
                    }
                    else {
                        if(m_VVisualizer!=null){
                            m_VVisualizer.setEnabled(false);
                        }
                        m_iState = STATE_COMPLETED;
                    }
                    break;
                // Same as the non-repeat case, but doNext wraps the index to 0 after the last
                // track, so the list loops.
                case MODE_REPEAT_ALL:
                    doNext();
                    if (m_iState == STATE_IDLE){
                        doSeek(0);
                    }
                    break;
                // Seeking to 0 while the state is still started makes the seek-complete listener
                // call doPlay, which restarts the same track.
                case MODE_REPEAT_SGL:
                    doSeek(0);
                    break;
            }
        }
    };

    /**
     * Returns the player to its idle state, which drops its data source; callers use this before
     * loading a different track.
     */
    private void doReset() {
        Log.d(CLASS_NAME, "doReset, state:" + m_iState);
        m_MPMediaPlayer.reset();
        m_iState = STATE_IDLE;
    }

    /**
     * Only moves to initialized when the path was accepted; on any exception the state stays as it
     * was, which makes callers' follow-up checks fail and stop.
     */
    private void setData() {
        Log.d(CLASS_NAME, "setData, state:" + m_iState);
        if (m_LList != null && m_iSrc < m_LList.size()) {
            Map<String, Object> map = m_LList.get(m_iSrc);
            if (map.containsKey("_data")) {
                try {
                    m_MPMediaPlayer.setDataSource((String) map.get("_data"));
                    m_iState = STATE_INITIALIZED;
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (SecurityException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * From idle it loads the source and recurses once; from initialized or stopped it prepares
     * synchronously on the calling thread, since a stopped player must be prepared again before it
     * can play.
     */
    private void doPrepare() {
        Log.d(CLASS_NAME, "doPrepare, state:" + m_iState);
        switch (m_iState) {
            case STATE_IDLE:
                setData();
                if (m_iState == STATE_INITIALIZED) {
                    doPrepare();
                }
                break;

            case STATE_INITIALIZED:
            case STATE_STOPPED:
                try {
                    m_MPMediaPlayer.prepare();
                    m_iState = STATE_PREPARED;
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Walks an idle or initialized player up to prepared first, because MediaPlayer accepts stop()
     * only once prepared; stopping from idle therefore leaves the current track loaded, prepared
     * and stopped.
     */
    private void doStop() {
        Log.d(CLASS_NAME, "doStop, state:" + m_iState);
        switch (m_iState) {
            case STATE_IDLE:
                setData();
                if (m_iState == STATE_INITIALIZED) {
                    doStop();
                }
                break;

            case STATE_INITIALIZED:
                doPrepare();
                if (m_iState == STATE_PREPARED) {
                    doStop();
                }
                break;

            case STATE_PREPARED:
            case STATE_STARTED:
            case STATE_PAUSED:
            case STATE_STOPPED:
            case STATE_COMPLETED:
                m_MPMediaPlayer.stop();
                m_iState = STATE_STOPPED;
                if(m_VVisualizer!=null){
                    m_VVisualizer.setEnabled(false);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Climbs idle to initialized to prepared by recursion before starting; each climb only
     * recurses when the previous step reached its target state, so a failed load or prepare ends
     * the chain quietly.
     */
    private void doPlay() {
        Log.d(CLASS_NAME, "doPlay, state:" + m_iState);
        switch (m_iState) {
            case STATE_IDLE:
                setData();
                if (m_iState == STATE_INITIALIZED) {
                    doPlay();
                }
                break;

            case STATE_INITIALIZED:
            case STATE_STOPPED:
                doPrepare();
                if (m_iState == STATE_PREPARED) {
                    doPlay();
                }
                break;

            case STATE_PREPARED:
            case STATE_STARTED:
            case STATE_PAUSED:
            case STATE_COMPLETED:
                // The visualizer is enabled only while playing, so FFT captures stop whenever the
                // player is paused, stopped or finished.
                if(m_VVisualizer!=null){
                    m_VVisualizer.setEnabled(true);
                }
                m_MPMediaPlayer.start();
                m_iState = STATE_STARTED;
                break;

            default:
                break;
        }
    }

    /**
     * Any state other than started or paused is ignored, so pausing a stopped or idle player does
     * nothing.
     */
    private void doPause() {
        Log.d(CLASS_NAME, "doPause, state:" + m_iState);
        switch (m_iState) {
            case STATE_STARTED:
            case STATE_PAUSED:
                m_MPMediaPlayer.pause();
                m_iState = STATE_PAUSED;
                if(m_VVisualizer!=null){
                    m_VVisualizer.setEnabled(false);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Steps the index back with wrap-around, then rebuilds the same kind of state for the new
     * track; for example index 0 in a five-track list becomes 4.
     */
    private void doPrev() {
        Log.d(CLASS_NAME, "doPrev, state:" + m_iState);
        if (m_LList != null) {
            m_iSrc -= 1;
            if (m_iSrc < 0) {
                m_iSrc = m_LList.size() - 1;
            }
            // From idle only the index changes; the next command loads the new track.
            switch (m_iState) {
                case STATE_IDLE:
                    break;

                case STATE_INITIALIZED:
                    doReset();
                    setData();
                    break;

                case STATE_PREPARED:
                    doReset();
                    doPrepare();
                    break;

                case STATE_STARTED:
                    doReset();
                    doPlay();
                    break;

                // Paused and completed tracks are only reset, so the new track waits idle and
                // starts from its beginning on the next play.
                case STATE_PAUSED:
                    doReset();
                    break;

                case STATE_STOPPED:
                    doReset();
                    doStop();
                    break;

                case STATE_COMPLETED:
                    doReset();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Mirror of doPrev: the index moves forward and wraps to 0 past the end, for example index 4
     * of five tracks becomes 0, then the previous state is rebuilt for that track.
     */
    private void doNext() {
        Log.d(CLASS_NAME, "doNext, state:" + m_iState);
        if (m_LList != null) {
            m_iSrc += 1;
            if (m_iSrc >= m_LList.size()) {
                m_iSrc = 0;
            }
            switch (m_iState) {
                case STATE_IDLE:
                    break;

                case STATE_INITIALIZED:
                    doReset();
                    setData();
                    break;

                case STATE_PREPARED:
                    doReset();
                    doPrepare();
                    break;

                case STATE_STARTED:
                    doReset();
                    doPlay();
                    break;

                case STATE_PAUSED:
                    doReset();
                    break;

                case STATE_STOPPED:
                    doReset();
                    doStop();
                    break;

                case STATE_COMPLETED:
                    doReset();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Position is in milliseconds; seeking does not change m_iState, so a paused or completed
     * track stays that way and later resumes from the new position.
     */
    private void doSeek(int iMsec) {
        Log.d(CLASS_NAME, "doSeek, state:" + m_iState);
        switch (m_iState) {
            // An unprepared player is loaded and prepared first, then the seek is retried once it
            // reports prepared; it is left prepared, not playing.
            case STATE_IDLE:
            case STATE_INITIALIZED:
            case STATE_STOPPED:
                doPrepare();
                if (m_iState == STATE_PREPARED) {
                    doSeek(iMsec);
                }
                break;

            case STATE_PREPARED:
            case STATE_STARTED:
            case STATE_PAUSED:
            case STATE_COMPLETED:
                // Pausing a started player before the seek means the seek-complete listener alone
                // decides whether to resume, based on m_iState; the player refuses pause when prepared.
                if (m_iState == STATE_STARTED) {
                    m_MPMediaPlayer.pause();
                }
                // The seek finishes asynchronously and its end is reported through
                // mOnSeekCompleteListener.
                m_MPMediaPlayer.seekTo(iMsec);
                break;
            default:
                break;
        }
    }

    /**
     * The name given to the superclass labels the worker thread that runs onHandleIntent.
     */
    public MusicIntentService() {
        super(CLASS_NAME);
    }



    /**
     * Builds the player first because the Equalizer and Visualizer attach to its audio session;
     * each object is created only when its static field is null, for example after ACTION_RELEASE
     * cleared them.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(CLASS_NAME,"onCreate");

        // Listeners are attached only when the player is new, and the reset puts m_iState back to
        // idle even if an earlier player had left another state behind.
        if (m_MPMediaPlayer == null) {
            Log.d(CLASS_NAME,"Create new MediaPlayer");
            m_MPMediaPlayer = new MediaPlayer();
            m_MPMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            m_MPMediaPlayer.setOnPreparedListener(mOnPreparedListener);
            m_MPMediaPlayer.setOnCompletionListener(mOnCompletionListener);
            m_MPMediaPlayer.setOnSeekCompleteListener(mOnSeekCompleteListener);
            doReset();
        }

        if (m_EEqualizer == null){
            // Priority 0 on the player's session; it is enabled here and not switched off anywhere
            // in this class.
            m_EEqualizer = new Equalizer(0,m_MPMediaPlayer.getAudioSessionId());
            m_EEqualizer.setEnabled(true);
        }

        if (m_VVisualizer == null) {
            Log.d(CLASS_NAME,"Create new Visualizer");
            m_VVisualizer = new Visualizer(m_MPMediaPlayer.getAudioSessionId());
            // Uses the smallest allowed capture size and half the maximum capture rate, asking for
            // FFT data but not waveform data.
            m_VVisualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[0]);
            m_VVisualizer.setDataCaptureListener(mOnDataCaptureListener,
                    Visualizer.getMaxCaptureRate()/2, false, true);
        }
    }

    /**
     * Releases nothing; the static player and effects survive until ACTION_RELEASE.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(CLASS_NAME,"onDestroy");
    }

    /**
     * The superclass call queues the intent for onHandleIntent; the not-sticky return means the
     * system does not restart the service for it after the process is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        super.onStartCommand(intent, flags, startId);
        Log.d(CLASS_NAME, "onStartCommand(intent="+intent+"flags="+flags+"startId="+startId);
        return START_NOT_STICKY;
    }

    /**
     * Runs on the worker thread, one intent at a time; an intent without the nested origin intent
     * is ignored.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(CLASS_NAME,"onHandleIntent");
        if (intent.hasExtra(EXTRA_ORIGIN_INTENT)) {
            Intent originIntent = intent.getParcelableExtra(EXTRA_ORIGIN_INTENT);
            Log.d(CLASS_NAME,"onHandleIntent,action="+originIntent.getAction()+",state="+m_iState);
            // The action is checked for null first so the equals calls below cannot fail on a
            // missing action.
            if (originIntent.getAction() == null) {
                Log.w(CLASS_NAME,"intent has no action");
            } else if (originIntent.getAction().equals(ACTION_PLAY)) {
                doPlay();
            } else if (originIntent.getAction().equals(ACTION_STOP)) {
                doStop();
            } else if (originIntent.getAction().equals(ACTION_PAUSE)) {
                doPause();
            } else if (originIntent.getAction().equals(ACTION_PREV)) {
                doPrev();
            } else if (originIntent.getAction().equals(ACTION_NEXT)) {
                doNext();
            } else if (originIntent.getAction().equals(ACTION_SEEK)) {
                // Missing seek position defaults to 0, the start of the track.
                doSeek(originIntent.getExtras().getInt(EXTRA_SEEK_TO, 0));
            } else if (originIntent.getAction().equals(ACTION_REQUEST_INFO)) {
                Intent data = new Intent().setAction(ACTION_REQUEST_INFO);
                data.putExtra(EXTRA_STATE, m_iState);
                data.putExtra(EXTRA_TRACK, m_iSrc);
                // Duration is reported only from prepared onward, which by the state ordering also
                // covers started, paused, stopped and completed.
                if (m_MPMediaPlayer == null || m_iState < STATE_PREPARED) {
                    data.putExtra(EXTRA_DURATION, 0);
                } else {
                    data.putExtra(EXTRA_DURATION, m_MPMediaPlayer.getDuration());
                }
                // Position is read in every state except idle, where the player has no data
                // source.
                if (m_MPMediaPlayer == null || m_iState == STATE_IDLE) {
                    data.putExtra(EXTRA_POSITION, 0);
                } else {
                    data.putExtra(EXTRA_POSITION, m_MPMediaPlayer.getCurrentPosition());
                }
                // Sent through LocalBroadcastManager, so only receivers registered in this app's
                // process get the reply.
                LocalBroadcastManager.getInstance(this).sendBroadcast(data);
            } else if (originIntent.getAction().equals(ACTION_UPDATE_LIST)) {
                if (originIntent.hasExtra(EXTRA_LIST)) {
                    String s = null;
                    // Remembers the current track's path so the same file can be found again in
                    // the replacement list.
                    if (m_LList != null && !m_LList.isEmpty() && m_iSrc < m_LList.size()) {
                        s = (String)m_LList.get(m_iSrc).get("_data");
                    }
                    m_LList = (List<Map<String, Object>>)originIntent.getSerializableExtra(EXTRA_LIST);
                    m_iSrc = -1;
                    if (m_LList != null && !m_LList.isEmpty()) {
                        for (Map<String, Object> map : m_LList) {
                            // Keeps the last matching entry; for example if the playing file sat
                            // at index 2 and now sits at index 0, m_iSrc becomes 0 and playback
                            // continues unchanged.
                            if (map.containsKey("_data") && map.get("_data").equals(s)) {
                                m_iSrc = m_LList.lastIndexOf(map);
                            }
                        }
                    }
                    // When the old track is absent from the new list, or there was no old track,
                    // the index falls back to the first entry and the player is reset so the next
                    // play loads it.
                    if (m_iSrc == -1) {
                        m_iSrc = 0;
                        doReset();
                    }
                }
                // Handled after the list update, so a track index sent together with a new list
                // selects from that new list; the chosen track starts playing at once.
                if (originIntent.hasExtra(EXTRA_TRACK)) {
                    m_iSrc = originIntent.getIntExtra(EXTRA_TRACK, m_iSrc);
                    doReset();
                    doPlay();
                }
                // Mode is applied last and only takes effect at the next track completion.
                if (originIntent.hasExtra(EXTRA_MODE)) {
                    m_iMode = originIntent.getIntExtra(EXTRA_MODE, m_iMode);
                }
            } else if (originIntent.getAction().equals(ACTION_REQUEST_LIST)) {
                // Replies with the current list, which may be null if none was ever sent, and the
                // repeat mode.
                Intent data = new Intent().setAction(ACTION_REQUEST_LIST);
                data.putExtra(EXTRA_LIST, (Serializable)m_LList);
                data.putExtra(EXTRA_MODE, m_iMode);
                LocalBroadcastManager.getInstance(this).sendBroadcast(data);
            } else if (originIntent.getAction().equals(ACTION_RELEASE)) {
                // Effects are released before the player whose session they use; the nulled fields
                // make the next onCreate build all three again.
                m_VVisualizer.release();
                m_VVisualizer =null;
                m_EEqualizer.release();
                m_EEqualizer = null;
                m_MPMediaPlayer.release();
                m_MPMediaPlayer = null;
            }
        }
    }

}
