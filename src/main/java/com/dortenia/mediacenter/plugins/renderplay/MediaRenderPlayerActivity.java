/*
 * Base activity for a media player that takes commands from broadcasts and plays from a list of
 * items, leaving actual playback to subclasses through abstract hooks. onCreate reads the start
 * intent, broadcasts a stop to other players and creates the two receivers. onCallHandleURL builds
 * mediaList on the main handler and hands the chosen URI to onHandleURLCompletion. The subclass
 * then calls onCallMediaPrepared, onCallMediaCompletion and onCallURLChanged to report progress.
 * mediaList, mediaIndex, currentMediaItem/currentUri and mediaPrepared/pendingSeekPosition are
 * shared by the lifecycle methods, the receivers and those callbacks, and state reports leave
 * through noticeService only during a renderer session.
 */
package com.dortenia.mediacenter.plugins.renderplay;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Build.VERSION;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Window;
import android.view.WindowManager;

import com.dortenia.mediacenter.common.logging.Log;
import com.dortenia.mediacenter.common.logging.LogFactory;
import com.dortenia.mediacenter.common.util.CollectionUtils;
import com.dortenia.mediacenter.common.util.ReflectionUtils;
import com.dortenia.mediacenter.core.dlna.enumeration.MediaClassType;
import com.dortenia.mediacenter.core.dlna.service.renderingcontrol.object.TransformItem;
import com.dortenia.mediacenter.core.util.M3uDecoder;
import com.dortenia.mediacenter.core.util.TimeUtils;
import com.dortenia.mediacenter.dlna.dmp.model.MediaItem;
import com.dortenia.mediacenter.dlna.dmr.SysUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses implement the abstract command and query methods; the receivers and the onCall
 * callbacks turn broadcasts and player events into calls on them and into STATE broadcasts.
 */
public abstract class MediaRenderPlayerActivity extends Activity {
	protected static Log logger = LogFactory.getLog(MediaRenderPlayerActivity.class);
	
	/**
	 * Sent in onCreate tagged with CMDFROM_DLNA; PlayerCommandBroadCast finishes on this action
	 * only when the tag differs, so the activity's own broadcast does not close it.
	 */
	public static final String STOP_ACTION = "com.dortenia.internal.appservicecommand.stop";
	public static final String CMDFROM = "commandfrom";
	public static final String CMDFROM_DLNA = "dlna";

	/**
	 * Handled by RendererCommandBroadCast only between onStart and onStop; the "command" extra
	 * selects the branch in its onReceive.
	 */
	public static final String ACTION_COMMAND_CONTROL = "com.android.rockchip.mediashare.player.command";
	/**
	 * Handled by PlayerCommandBroadCast: a "Finish" command closes this player only when its
	 * MEDIA_TYPE differs from mediaClassType.
	 */
	public static final String ACTION_COMMAND_FINISH = "com.dortenia.mediacenter.player.FINISH";
	
	/**
	 * These values travel in the "mediastate" extra of STATE broadcasts and are mirrored in
	 * currentState.
	 */
	public static final String STATE_STOPPED = "STOPPED";
	public static final String STATE_PLAYING = "PLAYING";
	public static final String STATE_TRANS = "TRANSITIONING";
	public static final String STATE_PAUSED_PLAYBACK = "PAUSED_PLAYBACK";

	/**
	 * A Finish command whose SYS_TIME equals this activity's startTime is ignored.
	 */
	public static final String KEY_SYS_TIME = "SYS_TIME";
	public static final String KEY_MEDIA_TYPE = "MEDIA_TYPE";
	
	/**
	 * Sentinel for "not set", used by startTime, pendingSeekPosition and the saved mediaSelect
	 * value.
	 */
	public static final int INVALID = -1;
	
	/**
	 * Carries the media-loading runnable and progressRunnable; doStop clears every callback on it,
	 * both kinds included.
	 */
	protected Handler mMainHandler = new Handler();
	
	// the current URI for this Render Play
	private Uri currentUri;
	
	/**
	 * Position in mediaList; moved by doNext/doPrevious, completion and TRACK_NR seeks, and saved
	 * as "mediaSelect" across recreation.
	 */
	private int mediaIndex = 0;
	
	// the current MediaItem for this Render Play
	private MediaItem currentMediaItem;
	
    /**
     * Cleared and refilled on each load, so it always reflects the most recent intent handled.
     */
    private List<MediaItem> mediaList = new ArrayList<MediaItem>();
	
	/**
	 * Gates every noticeService and noticeStateChanged broadcast; cleared before finish() in
	 * Finish, Exit and stop handling, which suppresses the Stopped report that finish() would
	 * send.
	 */
	private boolean rendererPlay = false;
	
	/**
	 * Decides what onCallMediaCompletion does; forced to Order for renderer sessions, otherwise
	 * read from preferences.
	 */
	private PlayMode playMode;
	
	private RendererCommandBroadCast rendererReceiver;
	
	private PlayerCommandBroadCast playerReceiver;
	
	/**
	 * Creation time in ms, compared against the SYS_TIME extra of Finish commands.
	 */
	private long startTime = INVALID;

	/**
	 * A REL_TIME seek that arrives before the media is prepared is kept in pendingSeekPosition and
	 * replayed by onCallMediaPrepared; both are reset on every track change.
	 */
	private boolean mediaPrepared = false;
	private int pendingSeekPosition = INVALID;
	
	/**
	 * Last reported state; null until the first report.
	 */
	private String currentState;
	
	/**
	 * Stays null when the start intent has no MEDIA_TYPE extra; a Finish broadcast whose type is
	 * also null then leaves this player open.
	 */
	private MediaClassType mediaClassType;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // Window features must be requested before content is set, so this runs ahead of the
        // subclass's layout setup.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        Intent intent = getIntent();
        
        if(intent == null){
			finish();
			return;
		}
        
        // Copies the saved index into the intent so a reload from the "mediaList" extra resumes on
        // the same item; negative values (INVALID) are skipped.
        if(savedInstanceState != null) {
        	int mediaSelect = savedInstanceState.getInt("mediaSelect", INVALID);
        	if(mediaSelect >= 0) {
        		intent.putExtra("mediaSelect", mediaSelect);
        	}
        }

        if (intent.hasExtra(KEY_MEDIA_TYPE)) {
        	mediaClassType = (MediaClassType) intent.getSerializableExtra(KEY_MEDIA_TYPE);
        	logger.debug("Media type is " + mediaClassType.getDefaultMime());
        }
        
        this.startTime = System.currentTimeMillis();
        
        // Asks other players to stop; the dlna tag keeps this activity's own
        // PlayerCommandBroadCast from acting on it.
        Intent stopIntent = new Intent(STOP_ACTION);
        stopIntent.putExtra(CMDFROM, CMDFROM_DLNA);
        sendBroadcast(stopIntent);
        
        // Renderer sessions always use Order, so completion advances through the list and finishes
        // after the last item.
        rendererPlay = getIntent().getBooleanExtra("isRenderPlay", false);
        if(rendererPlay) {
        	playMode = PlayMode.Order;
        }
        else {
        	playMode = getPlayMode();
        }
        
        // rendererReceiver is only created here and is registered in onStart; playerReceiver stays
        // registered until onDestroy.
        rendererReceiver = new RendererCommandBroadCast(this);
        playerReceiver = new PlayerCommandBroadCast(this);
        playerReceiver.registerReceiver();
        
        mediaPrepared = false;
        pendingSeekPosition = INVALID;
    }
	
	@Override
	protected void onNewIntent(Intent intent) {
		// Going from a local to a renderer session forces Order; going the other way keeps the
		// current mode. The new intent's media is not loaded here; loading goes through
		// onCallHandleURL.
		boolean newRenderPlay = intent.getBooleanExtra("isRenderPlay", false);
		if(!rendererPlay && newRenderPlay) {
			playMode = PlayMode.Order;
		}
		rendererPlay = newRenderPlay;
		mediaPrepared = false;
		pendingSeekPosition = INVALID;
		super.onNewIntent(intent);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Read back in onCreate and passed on as the "mediaSelect" extra.
		outState.putInt("mediaSelect", mediaIndex);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Paired with onStop, so renderer commands are handled only while the activity is visible.
		rendererReceiver.registerReceiver();
	}

	@Override
	protected void onStop() {
		super.onStop();
		rendererReceiver.unregisterReceiver();
	}
	
	@Override
	protected void onDestroy() {
		// Stops the progress loop and sends a final Stopped report, which goes out only if
		// noticeService's session and finishing checks still pass.
		playerReceiver.unregisterReceiver();
		mMainHandler.removeCallbacks(progressRunnable);
		currentState = STATE_STOPPED;
		rendererReceiver.noticeService("Stop", "mediastate", STATE_STOPPED);
		super.onDestroy();
	}
	
	@Override
	public void finish() {
		// Reporting before super.finish() means isFinishing() is still false, so noticeService can
		// still send the Stopped state.
		mMainHandler.removeCallbacks(progressRunnable);
		currentState = STATE_STOPPED;
		rendererReceiver.noticeService("Stop", "mediastate", STATE_STOPPED);
		super.finish();
	}

    /**
     * Picks the source in priority order: the "mediaList" extra, then the intent's data URI (an
     * M3U is expanded into one item per entry), then MediaPlayListTempCache. Runs as a posted
     * runnable on the main handler. Any empty source finishes the activity and calls showError.
     */
    private void loadMediaFromIntent(final Intent intent) {
        mMainHandler.post(new Thread(){
            @Override
            public void run () {
                mediaList.clear();
                if(intent.hasExtra("mediaList")) {
                    //noinspection unchecked
                    ArrayList<MediaItem> list = (ArrayList<MediaItem>) intent.getSerializableExtra("mediaList");
                    if(CollectionUtils.isEmpty(list)){
                        finish();
                        showError();
                        return;
                    }
                    mediaIndex = intent.getIntExtra("mediaSelect", 0);
                    // An out-of-range selection falls back to the first item; for example,
                    // mediaSelect 7 with 5 items gives index 0.
                    if(mediaIndex < 0 || mediaIndex >= list.size()) {
                        mediaIndex = 0;
                    }
                    mediaList.addAll(list);
                }
                else {
                    currentUri = intent.getData();
                    if(currentUri != null) {
                        String uriString = currentUri.toString();
                        // M3U entries get only a URL and no title, and null entries are skipped.
                        if(M3uDecoder.isM3u(uriString)) {
                            for(Uri uri : M3uDecoder.decodeM3u(uriString)) {
                                if(uri != null) {
                                    MediaItem mediaItem = new MediaItem();
                                    mediaItem.setResourceURL(uri.toString());
                                    mediaList.add(mediaItem);
                                }
                            }

                        }
                        else {
                            MediaItem mediaItem = new MediaItem();
                            mediaItem.setResourceURL(uriString);
                            mediaItem.setTitle(intent.getStringExtra("mediaTitle"));
                            mediaList.add(mediaItem);
                        }
                        mediaIndex = 0;
                    }
                    else {
                        // The cached playlist is read once and reset, so a later load with neither
                        // a list nor data finds nothing and finishes.
                        MediaPlayListTempCache playlistTemp = MediaPlayListTempCache.getInstance();
                        if(!playlistTemp.hasPlayList()) {
                            finish();
                            showError();
                            return;
                        }
                        mediaList.addAll(playlistTemp.getPlayList());
                        mediaIndex = playlistTemp.getPlayIndex();
                        playlistTemp.reset();
                    }
                }

                // Reached when an M3U gives no usable entries.
                if(mediaList.size() == 0){
                    finish();
                    showError();
                    return;
                }

                MediaItem mediaItem = mediaList.get(mediaIndex);
                String newURL = mediaItem.getResourceURL();
                if(newURL == null) {
                    finish();
                    return;
                }

                // Skips reloading when the chosen URL is already playing, so a repeated command
                // does not restart playback.
                if(currentMediaItem != null
                        && newURL.equals(currentMediaItem.getResourceURL())
                        && isMediaPlaying())  {
                    logger.warn("The same URI: " + currentUri);
                    return;
                }

                currentMediaItem = mediaItem;
                currentUri = Uri.parse(currentMediaItem.getResourceURL());

                logger.debug("Media Player URI: " + currentUri);

                // The subclass starts playback from this hook.
                onHandleURLCompletion(currentUri);
            }
        });
    }

    /**
     * Default does nothing; subclasses override it to open the URI.
     */
    protected void onHandleURLCompletion(Uri uri) {

    }

	protected boolean isRendererPlay() {
		return rendererPlay;
	}
	
	protected Handler getMainHandler() {
		return mMainHandler;
	}

    /**
     * On API 14 and later the system UI flags are looked up by name at runtime: SHOW_FULLSCREEN up
     * to API 16, FULLSCREEN|HIDE_NAVIGATION on 17–18, and IMMERSIVE_STICKY added from 19. A lookup
     * that throws is caught and logged. Older versions use the window fullscreen flag.
     */
    protected void setFullScreen() {
		if(isAndroid4Plus()){
			try {
				int flag = VERSION.SDK_INT <= 16 ? (Integer)ReflectionUtils.getStaticFieldValue("android.view.View", "SYSTEM_UI_FLAG_SHOW_FULLSCREEN") :
					VERSION.SDK_INT <= 18 ? (Integer)ReflectionUtils.getStaticFieldValue("android.view.View", "SYSTEM_UI_FLAG_FULLSCREEN")
							| (Integer)ReflectionUtils.getStaticFieldValue("android.view.View", "SYSTEM_UI_FLAG_HIDE_NAVIGATION") : 
							(Integer)ReflectionUtils.getStaticFieldValue("android.view.View", "SYSTEM_UI_FLAG_FULLSCREEN")
							| (Integer)ReflectionUtils.getStaticFieldValue("android.view.View", "SYSTEM_UI_FLAG_HIDE_NAVIGATION")
							| (Integer)ReflectionUtils.getStaticFieldValue("android.view.View", "SYSTEM_UI_FLAG_IMMERSIVE_STICKY");
				// On API 16 the FULLSCREEN flag is also OR-ed in when it resolves to a positive
				// value.
				if(VERSION.SDK_INT == 16) {
					int fullscreenFlag = (Integer)ReflectionUtils.getStaticFieldValue("android.view.View", "SYSTEM_UI_FLAG_FULLSCREEN");
					if(fullscreenFlag > 0) {
						flag = (flag | fullscreenFlag);
					}
				}
				ReflectionUtils.invokeMethod(getWindow().getDecorView(), "setSystemUiVisibility", new Class[]{Integer.TYPE}, new Object[]{flag});
			} catch (Exception e) {
				logger.error("Set fullscreen error. ");
			}
		} 	
		else {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
    }
    
	protected boolean isAndroid4Plus() {
		// ICE_CREAM_SANDWICH is API 14.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	public Uri getCurrentURI() {
		return currentUri;
	}
	
	public MediaItem getCurrentMediaItem() {
		return currentMediaItem;
	}
	
	public String getCurrentState() {
		return currentState;
	}
	
    /**
     * Item before the current one; with index 2 of 5 it returns item 1, and at index 0 it returns
     * null.
     */
    public MediaItem getLastMediaItem() {
        int size = mediaList.size();
		if(mediaIndex > 0 && mediaIndex < size) {
			int index = mediaIndex - 1;
			return mediaList.get(index);
		}
		return null;
    }

    /**
     * Item after the current one; with index 4 of 5 it returns null.
     */
    public MediaItem getNextMediaItem() {
        int size = mediaList.size();
		if(mediaIndex >= 0 && mediaIndex < size - 1) {
			int index = mediaIndex + 1;
			return mediaList.get(index);
		}
		return null;
    }

    public int getMediaPlayIndex() {
    	return mediaIndex;
    }

    /**
     * Moves back one item and resets playback state, which calls onCommandNewMedia. Returns false
     * at the first item, and the Previous command then falls back to onCommandPrevious.
     */
    public boolean doPrevious() {
    	int size = mediaList.size();
		if(mediaIndex > 0 && mediaIndex < size) {
			--mediaIndex;
			currentMediaItem = mediaList.get(mediaIndex);
			currentUri = Uri.parse(currentMediaItem.getResourceURL());
			resetPlaybackState();
			return true;
		}
    	return false;
    }

    /**
     * Mirror of doPrevious; returns false at the last item, and the Next command then falls back
     * to onCommandNext.
     */
    public boolean doNext() {
    	int size = mediaList.size();
		if(mediaIndex >= 0 && mediaIndex < size - 1) {
			++mediaIndex;
			currentMediaItem = mediaList.get(mediaIndex);
			currentUri = Uri.parse(currentMediaItem.getResourceURL());
			resetPlaybackState();
			return true;
		}
    	return false;
    }
    
    /**
     * Reports Playing only once prepared, because before that onCallMediaPrepared sends the
     * report. Progress reports start one second later if the subclass opts in.
     */
    public void doStart() {
    	if(mediaPrepared) {
    		notifyPlaying();
    	}
    	if(hasProgressUpdater()) {
			mMainHandler.postDelayed(progressRunnable, 1000);
    	}
    }

	public void doStop() {
		// Removes all pending handler work, including progressRunnable and any queued media load.
		mMainHandler.removeCallbacksAndMessages(null);
		this.currentState = STATE_STOPPED;
		rendererReceiver.noticeService("Stop", "mediastate", STATE_STOPPED);
	}
	
	public void doPause() {
		this.currentState = STATE_PAUSED_PLAYBACK;
		rendererReceiver.noticeService("Pause", "mediastate", STATE_PAUSED_PLAYBACK);
	}

	/**
	 * Reports the current position, as formatted by TimeUtils, in a Seek notice.
	 */
	public void doSeek() {
		Intent intent = new Intent();
		intent.putExtra("command", "Seek");
		intent.putExtra("realtime", getCurrentPositionString());
		rendererReceiver.noticeService(intent);
	}
	
	/**
	 * Stores the mode's id under "MediaPlayMode", where getPlayMode reads it with Order as the
	 * default; commit writes synchronously.
	 */
	protected void savePlayMode(PlayMode mode) {
        this.playMode = mode;
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
	    Editor ed = p.edit();
	    ed.putInt("MediaPlayMode", mode.getId());
	    ed.commit();
	}
	
	protected PlayMode getPlayMode() {
		return PlayMode.getPlayModeById(PreferenceManager.getDefaultSharedPreferences(this).getInt("MediaPlayMode", PlayMode.Order.getId()));
	}

    public void onCallHandleURL (Intent intent){
        loadMediaFromIntent(intent);
    }

    /**
     * Reports a track change as a TRACK_NR Seek with a 1-based track number (index 2 gives
     * CurrentTrack 3), position zero and TRANSITIONING state. The NEWURL broadcast is sent whether
     * or not this is a renderer session. currentUri must be set first.
     */
    public void onCallURLChanged () {
        Intent intent = new Intent();
        intent.putExtra("command", "Seek");
        intent.putExtra("position", "TRACK_NR");
        intent.putExtra("realtime", "00:00:00");
        intent.putExtra("CurrentTrack", mediaIndex + 1);
        intent.putExtra("CurrentURI", currentUri.toString());
        intent.putExtra("mediastate", STATE_TRANS);
		this.currentState = STATE_TRANS;
        rendererReceiver.noticeService(intent);
        sendBroadcast(new Intent("com.dortenia.mediacenter.player.NEWURL", currentUri));
    }

    /**
     * Replays a pending REL_TIME seek before reporting Playing with the duration, so the reported
     * state follows the seek.
     */
    public void onCallMediaPrepared () {
		this.mediaPrepared = true;
		if(mediaPrepared && pendingSeekPosition != INVALID) {
			onCommandSeek(pendingSeekPosition);
			pendingSeekPosition = INVALID;
		}
        notifyPlaying();
    }
    
    private void notifyPlaying() {
        Intent intent = new Intent();
        intent.putExtra("command", "Play");
        intent.putExtra("CurrentDuration", getDurationString());
        intent.putExtra("mediastate", STATE_PLAYING);
		this.currentState = STATE_PLAYING;
        rendererReceiver.noticeService(intent);
    }

    /**
     * Reports Stopped with mediacomplete=1, then picks the next item. Single finishes. Order
     * advances, or finishes at the end (size 3, index 2 finishes). RepeatOne keeps the index and
     * reloads the same item. RepeatAll wraps from the last item to 0.
     */
    public void onCallMediaCompletion () {
		rendererReceiver.noticeStateChanged(STATE_STOPPED, "mediacomplete", "1");
		if(playMode == PlayMode.Single) {
			finish();
		}
		else {
			int size = mediaList.size();
            if(playMode == PlayMode.Order) {
            	if(mediaIndex < 0 || mediaIndex >= size - 1) {
	                finish();
	                return;
            	}
            	++mediaIndex;
            }
            else if(playMode == PlayMode.RepeatOne) {
            	
            }
            else if(playMode == PlayMode.RepeatAll) {
            	if(mediaIndex >= size - 1) {
            		mediaIndex = 0;
            	}
            	else {
            		++mediaIndex;
            	}
            }
    		// Also covers an empty list: with RepeatAll and size 0, the index becomes 0, fails
    		// this check and the activity finishes.
    		if(mediaIndex >= 0 && mediaIndex < size) {
    			currentMediaItem = mediaList.get(mediaIndex);
    			currentUri = Uri.parse(currentMediaItem.getResourceURL());
    			resetPlaybackState();
    		}
    		else {
    			finish();
    		}
		}
    }

    /**
     * Hook for subclasses to show a load failure; called right after finish().
     */
    protected void showError() {
        // do nothing
    }

    //----------------------------------------------------
    // RendererCommandBroadCast
    //----------------------------------------------------

    public class RendererCommandBroadCast extends BroadcastReceiver {
    	/**
    	 * The activity itself; used to register, unregister and send broadcasts.
    	 */
    	private Context context;
    	
		public RendererCommandBroadCast(Context context) {
			this.context = context;
		}
		
		public void registerReceiver() {
            IntentFilter intentFilter = new IntentFilter(ACTION_COMMAND_CONTROL);
            context.registerReceiver(this, intentFilter);
		}
		
		public void unregisterReceiver() {
            context.unregisterReceiver(this);
		}
		
		/**
		 * The subclass can reject a command by returning false from onCommandHandleBefore, and
		 * commands are ignored while finishing. onCommandHandleAfter runs for every command that
		 * passes both checks, unknown commands included.
		 */
		public void onReceive(Context context, Intent intent) {
            if (ACTION_COMMAND_CONTROL.equals(intent.getAction())) {
            	String command = intent.getStringExtra("command");
                // 执行播放指令
            	if(!onCommandHandleBefore(command)) {
            		return;
            	}
            	
            	if(isFinishing()) {
            		return;
            	}
            	
            	boolean stateChanged = false;
            	// Pre-filled with the command; only some branches send it.
            	Intent stateIntent = new Intent("com.dortenia.mediacenter.player.STATE");
            	stateIntent.putExtra("command", command);
            	if ("Stop".equals(command)) {
            		stateChanged = false;
                    onCommandStop();
                    if(stateChanged) {
                    	currentState = STATE_STOPPED;
                    	stateIntent.putExtra("mediastate", STATE_STOPPED);
                    	stateIntent.putExtra("realtime", TimeUtils.convertToRealTime(0));
                        this.context.sendBroadcast(stateIntent);
                    }
                }
                else if ("Play".equals(command)) {
                	stateChanged = false;
                    onCommandPlay();
                    // This state will be notice in onCallMediaPrepared
                }
                else if ("Pause".equals(command)) {
                	stateChanged = false;
                    onCommandPause();
                    if(stateChanged) {
                    	currentState = STATE_PAUSED_PLAYBACK;
                    	stateIntent.putExtra("mediastate", STATE_PAUSED_PLAYBACK);
                    	stateIntent.putExtra("realtime", getCurrentPositionString());
                        this.context.sendBroadcast(stateIntent);
                    }
                }
                else if ("Seek".equals(command)) {
                	boolean seekDone = false;
                	String position = intent.getStringExtra("position");
                    String realtime = intent.getStringExtra("realtime");
                	// REL_TIME is converted to ms and applied at once; if the media is not
                	// prepared yet, it is also stored so onCallMediaPrepared applies it again.
                	if("REL_TIME".equals(position)) {
                		int msec = TimeUtils.convertRealTimeToInt(realtime);
                        onCommandSeek(msec);
                        if(!mediaPrepared) {
                        	pendingSeekPosition = msec;
                        }
                	}
                	else if("REL_COUNT".equals(position)) {
                		// REL_COUNT is a fraction of the duration; 0.25 of 200000 ms seeks to
                		// 50000 ms.
                		double count = Double.parseDouble(realtime);
                		int msec = (int) (getMediaDuration() * count);
                		onCommandSeek(msec);
                	}
                	else if("TRACK_NR".equals(position)) {
                        int max = mediaList.size();
                        int index = Integer.parseInt(realtime) - 1;
                        if(index >= 0 && index < max) {
        					mediaIndex = index;
        				    currentMediaItem = mediaList.get(mediaIndex);
        					currentUri = Uri.parse(currentMediaItem.getResourceURL());
        					resetPlaybackState();
        				}
                	}
                	if(seekDone) {
                		currentState = isMediaPlaying() ? STATE_PLAYING : STATE_PAUSED_PLAYBACK;
                    	stateIntent.putExtra("mediastate", currentState);
                    	stateIntent.putExtra("realtime", getCurrentPositionString());
                        this.context.sendBroadcast(stateIntent);                    	
                    }
                }
                else if("Next".equals(command)) {
                	// Moves within the list when possible; at the end it delegates to
                	// onCommandNext and reports the resulting state and position.
                	if(!doNext()) {
                		onCommandNext();
                        currentState = isMediaPlaying() ? STATE_PLAYING : STATE_PAUSED_PLAYBACK;
						stateIntent.putExtra("mediastate", currentState);
						stateIntent.putExtra("realtime", getCurrentPositionString());
                        this.context.sendBroadcast(stateIntent);
                	}
                }
                else if("Previous".equals(command)) {
                	if(!doPrevious()) {
                		onCommandPrevious();
                		currentState = isMediaPlaying() ? STATE_PLAYING : STATE_PAUSED_PLAYBACK;
						stateIntent.putExtra("mediastate", currentState);
						stateIntent.putExtra("realtime", getCurrentPositionString());
                        this.context.sendBroadcast(stateIntent);
                	}
                }
                else if("volumeajust".equals(command)){	
                	// -1 marks a missing value; the volume is set on the stream given by
                	// getVolumeMode.
                	int volumevalue = intent.getIntExtra("volumevalue", -1);
                	if(volumevalue != -1){
						SysUtils.setVolume(context, getVolumeMode(), volumevalue);
                	}
                }
                else if("Finish".equals(command)) {
                	// A missing SYS_TIME reads as -1, which never equals a real start time, so
                	// such a command always finishes the player.
                	long sysTime = intent.getLongExtra(KEY_SYS_TIME, INVALID);
                	if(sysTime != startTime) {
                		rendererPlay = false;
                		finish();
                	}
                }
                else if("Exit".equals(command)) {
                	// Sends the Stopped state directly through the context, bypassing the session
                	// check, after clearing rendererPlay.
                	rendererPlay = false;
                	finish();
                    currentState = STATE_STOPPED;
                	stateIntent.putExtra("mediastate", STATE_STOPPED);
                	stateIntent.putExtra("realtime", TimeUtils.convertToRealTime(0));
                    this.context.sendBroadcast(stateIntent);
                }
                else if("Transform".equals(command)){
                	// The default onCommandTransform does nothing.
                	TransformItem item = (TransformItem)intent.getSerializableExtra("transformitem");
					onCommandTransform(item);
                }
                
                onCommandHandleAfter(command);
            }
        }
        
        /**
         * Sets the STATE action on the caller's intent; nothing is sent outside a renderer session
         * or while finishing.
         */
        public void noticeService(Intent intent) {
        	if(rendererPlay && !isFinishing()) {
        		intent.setAction("com.dortenia.mediacenter.player.STATE");
				context.sendBroadcast(intent);
    		}
        }
        
		/**
		 * Builds a STATE broadcast carrying the command and one extra.
		 */
		public void noticeService(final String command, final String key, final String value) {
    		if(rendererPlay && !isFinishing()) {
        		Intent intent = new Intent("com.dortenia.mediacenter.player.STATE");
        		intent.putExtra("command", command);
        		intent.putExtra(key, value);
        		context.sendBroadcast(intent);
    		}
    	}
		
		public void noticeStateChanged(final String state) {
			noticeStateChanged(state, null, null);
		}
		
		/**
		 * Unlike noticeService, this also updates currentState, but only when the broadcast is
		 * actually sent; the extra is added only when both key and value are non-null.
		 */
		public void noticeStateChanged(final String state, final String key, final String value) {
    		if(rendererPlay && !isFinishing()) {
        		Intent intent = new Intent("com.dortenia.mediacenter.player.STATE");
        		intent.putExtra("mediastate", state);
        		if(key != null && value != null) {
	        		intent.putExtra(key, value);
        		}
        		currentState = state;
        		context.sendBroadcast(intent);
    		}
		}
    }
    
	// finish last renderer activity
    private class PlayerCommandBroadCast extends BroadcastReceiver {
    	private Context context;
    	
		public PlayerCommandBroadCast(Context context) {
			this.context = context;
		}
		
        /**
         * One registration covers both the finish and the stop action.
         */
        public void registerReceiver() {
            IntentFilter intentFilter = new IntentFilter(ACTION_COMMAND_FINISH);
            intentFilter.addAction(STOP_ACTION);
            context.registerReceiver(this, intentFilter);
        }

        public void unregisterReceiver() {
        	context.unregisterReceiver(this);
        }

        /**
         * A Finish for the same media type (null matching null included) leaves this player
         * running. A STOP_ACTION from any sender other than dlna closes it.
         */
        public void onReceive(Context context, Intent intent) {
        	if(ACTION_COMMAND_FINISH.equals(intent.getAction())) {
              	String command = intent.getStringExtra("command");
              	if("Finish".equals(command)) {
					MediaClassType type = (MediaClassType) intent.getSerializableExtra("MEDIA_TYPE");
              		if(type != mediaClassType) {
              			rendererPlay = false;
              			logger.debug("Ready finish last player. ");
                		finish();
              		}
              	}
        	} else if(STOP_ACTION.equals(intent.getAction())) {
        		String commandFrom = intent.getStringExtra(CMDFROM); 
        		if (! CMDFROM_DLNA.equals(commandFrom)){
        			logger.debug("Receive the boardcast of STOP, from " + commandFrom);
                	rendererPlay = false;
                  	finish();
        		}
        	}
        }
    }

	/**
	 * Overridable stream for volumeajust commands.
	 */
	public int getVolumeMode() {
		return AudioManager.STREAM_SYSTEM;
	}
	
	//-------------------------------------------------------------
	// Command Listener Abstract
	// ------------------------------------------------------------
	
	protected abstract boolean hasProgressUpdater();
	
    /**
     * Returning false drops the command before any handling.
     */
    protected abstract boolean onCommandHandleBefore(String command);

    protected abstract void onCommandStop();

    protected abstract void onCommandPlay();

    protected abstract void onCommandPause();

    /**
     * Position in milliseconds.
     */
    protected abstract void onCommandSeek(int msec);

    /**
     * Called by resetPlaybackState after every index change, to load the new currentUri.
     */
    protected abstract void onCommandNewMedia();
    
    /**
     * Clears prepared state and any pending seek before the hook, so the new item reports Playing
     * again and does not receive the old item's seek.
     */
    private void resetPlaybackState() {
    	this.mediaPrepared = false;
		this.pendingSeekPosition = INVALID;
		onCommandNewMedia();
    }

    /**
     * Called when doPrevious cannot move further back.
     */
    protected abstract void onCommandPrevious();

    /**
     * Called when doNext cannot move further forward.
     */
    protected abstract void onCommandNext();
	
	protected void onCommandTransform(TransformItem item) {
	}
	
    protected abstract void onCommandHandleAfter(String command);
    
    /**
     * Chooses between PLAYING and PAUSED_PLAYBACK in reports, and lets a same-URL load be skipped.
     */
    protected abstract boolean isMediaPlaying();
    
    /**
     * Duration in ms; used for REL_COUNT seeks and CurrentDuration.
     */
    protected abstract int getMediaDuration();
    
    private String getDurationString() {
    	return TimeUtils.convertToRealTime(getMediaDuration());
    }

    /**
     * Position in ms, sent in Seek reports.
     */
    protected abstract int getMediaCurrentPosition();
    
    private String getCurrentPositionString() {
        return TimeUtils.convertToRealTime(getMediaCurrentPosition());
    }
    
    // Reports the current playback position once a second
    private Runnable progressRunnable = new Runnable() {
		// Removing itself before reposting keeps a single copy queued; the loop stops through
		// finish, onDestroy or doStop.
		public void run() {
			Intent intent = new Intent();
	        intent.putExtra("command", "Seek");
	        intent.putExtra("realtime", getCurrentPositionString());
			rendererReceiver.noticeService(intent);
			mMainHandler.removeCallbacks(this);
			mMainHandler.postDelayed(this, 1000);
		}
	};
}
