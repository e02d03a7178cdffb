/*
 * Plays podcast audio from a background Android service: onStart reads a COMMAND extra (LOAD,
 * PLAYPAUSE, SEEK, PAUSE, STOP) and drives a single MediaPlayer, while bound clients reach the
 * same instance through ServiceBinder and the public mp* methods. LOAD builds a fresh player and
 * prepares it asynchronously, then onPrepared marks it loaded, starts playback, posts an ongoing
 * notification and registers for media-button broadcasts. While playing, a Runnable re-posts
 * itself every second to broadcast position, duration, buffering and title, and load state goes
 * out on a separate broadcast. A ringing call pauses playback, the idle state resumes it, and
 * completion releases the player and stops the service.
 */
package com.melvenia.simplefeed;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

/**
 * create service player to play music while app is background process.
 * 
 */
public class PodcastServicePlayer extends Service implements
		OnCompletionListener, OnPreparedListener, OnErrorListener,
		OnSeekCompleteListener, OnBufferingUpdateListener, OnInfoListener {

	/**
	 * These are the actions clients filter on: the play action carries total, current, buffering
	 * and title extras, the state action a boolean STATE, and the info action an INFO string.
	 */
	public static final String BROADCAST_ACTION_MP_PLAY = "com.sampleuser.podcastplayer.playupdate";
	public static final String BROADCAST_ACTION_MP_STATE = "com.sampleuser.podcastplayer.stateupdate";
	public static final String BROADCAST_ACTION_MP_INFO = "com.sampleuser.podcastplayer.infoupdate";

	private MediaPlayer podcastMediaPlayer;
	private final Handler mpPlayBroadcastHandler = new Handler();
	private final Handler mpStateBroadcastHandler = new Handler();

	private TelephonyManager mTelephonyManager;
	/**
	 * Set only when ringing interrupted active playback, so returning to idle resumes only what
	 * the call paused.
	 */
	private boolean isCallingPause = false;
	/**
	 * True from onPrepared until STOP, LOAD or completion; it gates the mp* methods and
	 * media-button handling, because the player cannot start or seek before preparation.
	 */
	private boolean isLoad = false;
	private int bufferingPercent;
	private String loadedTitle;
	/**
	 * Holds the title while preparation runs and is copied to loadedTitle only in onPrepared, so
	 * loadedTitle is set only once a source is ready.
	 */
	private String preLoadedTitle;

	private Intent mpStateIntent;
	private Intent mpPlayIntent;
	private Intent mpInfoIntent;

	private static final int Notification_ID = 1;
	private Notification mNotification;
	private NotificationManager mNotificationManager;

	/**
	 * Handles only ACTION_DOWN, so one press and release toggles playback once; abortBroadcast
	 * stops the ordered broadcast from reaching lower-priority receivers after a key is handled.
	 */
	private BroadcastReceiver mediaButtonReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			if (Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
				if (isLoad) {
					KeyEvent event = intent
							.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
					if (event != null) {
						int action = event.getAction();
						int keycode = event.getKeyCode();
						if (action == KeyEvent.ACTION_DOWN) {
							if (keycode == KeyEvent.KEYCODE_HEADSETHOOK) {
								playPause();

								abortBroadcast();
							} else if (keycode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
								playPause();

								abortBroadcast();
							} else if (keycode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
								pause();

								abortBroadcast();
							} else if (keycode == KeyEvent.KEYCODE_MEDIA_PLAY) {
								play();

								abortBroadcast();
							}
						}
					}
				}
			}
		}

	};

	private BroadcastReceiver etcReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			if (Intent.ACTION_CALL.equals(intentAction)) {
				pause();
			}
		}

	};

	@Override
	public IBinder onBind(Intent intent) {
		return mIBinder;
	}

	private IBinder mIBinder;

	@Override
	public void onCreate() {
		mIBinder = new ServiceBinder();

		initMediaPlayer();
		initBroadcastReceiver();

		mTelephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// The call-state listener lets ringing pause playback and the idle state resume it.
		mTelephonyManager.listen(mPhoneListener,
				PhoneStateListener.LISTEN_CALL_STATE);
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		super.onCreate();
		Log.d(TAG, "Service Player onCreate completed");
	}

	@Override
	public void onDestroy() {
		podcastMediaPlayer.release();

		mNotificationManager.cancelAll();
		unregisterReceiver(mediaButtonReceiver);
		// Cancelling the pending update keeps the Runnable from calling into the released player.
		mpPlayBroadcastHandler.removeCallbacks(sendUpdatesToUI);
		mTelephonyManager.listen(mPhoneListener, PhoneStateListener.LISTEN_NONE);

		Log.d(TAG, "Service Player onDestroy completed");

		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		if (intent != null) {
			String command = intent.getStringExtra("COMMAND");
			int value = intent.getIntExtra("VALUE", 0);
			String url = intent.getStringExtra("URL");
			String title = intent.getStringExtra("TITLE");
			try {
				// Each command first cancels any pending progress update; play() posts it again,
				// and a seek restarts it through onSeekComplete.
				mpPlayBroadcastHandler.removeCallbacks(sendUpdatesToUI);

				// With no COMMAND extra this throws NullPointerException, which the empty catch
				// absorbs, so the intent does nothing.
				if (command.equalsIgnoreCase("PLAYPAUSE")) {
					playPause();
				} else if (command.equalsIgnoreCase("SEEK")) {
					seekTo(value);
				} else if (command.equalsIgnoreCase("STOP")) {
					// After STOP the released player stays in the field, and later calls on it
					// throw IllegalStateException; getMpStatus catches this and reports -1.
					podcastMediaPlayer.stop();
					podcastMediaPlayer.release();
					isLoad = false;
					mNotificationManager.cancelAll();
				} else if (command.equalsIgnoreCase("PAUSE")) {
					if (podcastMediaPlayer.isPlaying()) {
						podcastMediaPlayer.pause();
					}
				} else if (command.equalsIgnoreCase("LOAD")) {
					// A released MediaPlayer cannot be reused, so LOAD builds a new one; isLoad
					// stays false until onPrepared runs for it.
					podcastMediaPlayer.release();
					isLoad = false;

					initMediaPlayer();

					load(url, title);
				}

			} catch (Exception e) {
			}
		}
		super.onStart(intent, startId);
	}

	public void mpPlay() {
		if (isLoad) {
			try {
				podcastMediaPlayer.start();
			} catch (Exception e) {
			}
		}
	}

	public void mpPause() {
		if (isLoad) {
			try {
				podcastMediaPlayer.pause();
			} catch (Exception e) {
			}
		}
	}

	public boolean mpSeekTo(final int pos) {
		boolean seeked = false;

		// Returns false when nothing is loaded or the seek throws; true only means the seek was
		// issued.
		if (isLoad) {

			Log.d(TAG, "Seeking");
			int total = podcastMediaPlayer.getDuration();
			// pos is a percentage of the duration: for 300000 ms and pos 25, target is
			// 300000*25/100 = 75000 ms; multiplying first keeps precision in integer math.
			int target = total * pos / 100;
			try {
				mpPlayBroadcastHandler.removeCallbacks(sendUpdatesToUI);
				podcastMediaPlayer.seekTo(target);
				seeked = true;
			} catch (IllegalStateException e) {
				Log.i(TAG,
						String.format("Fail to seekTo() : %s", e.getMessage()));
			}
		}

		return seeked;
	}

	private void initBroadcastReceiver() {
		mpPlayIntent = new Intent(BROADCAST_ACTION_MP_PLAY);
		mpStateIntent = new Intent(BROADCAST_ACTION_MP_STATE);
		mpInfoIntent = new Intent(BROADCAST_ACTION_MP_INFO);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		podcastMediaPlayer.release();
		mNotificationManager.cancelAll();

		isLoad = false;
		loadedTitle = "";
		// Broadcasting STATE false lets clients reset before stopSelf ends the service.
		broadcastMpState(isLoad);

		mpPlayBroadcastHandler.removeCallbacks(sendUpdatesToUI);

		stopSelf();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		isLoad = true;
		loadedTitle = preLoadedTitle;

		play();
		showNotification();
		broadcastMpState(isLoad);

		IntentFilter mediaFilter = new IntentFilter(Intent.ACTION_MEDIA_BUTTON);
		// Priority 1001 places this receiver ahead of lower-priority receivers of the ordered
		// media-button broadcast, so it can consume the key.
		mediaFilter.setPriority(1001);
		registerReceiver(mediaButtonReceiver, mediaFilter);
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		// Restarts the progress loop that the seek cancelled.
		mpPlayBroadcastHandler.postDelayed(sendUpdatesToUI,
				mpPlayStatusUpdateInterval);
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		bufferingPercent = percent;
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		String error;
		if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
			error = "Media Error Unknown";
		} else if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
			error = "Media Error Server died";
		} else {
			error = "error occured.";
		}
		Toast.makeText(this, error, Toast.LENGTH_LONG).show();
		// Returning false makes MediaPlayer also call onCompletion, so an error releases the
		// player and stops the service after the toast.
		return false;
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		switch (what) {
		case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
			break;
		case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
			break;
		case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
			break;
		case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
			break;
		default:
			break;
		}

		// No info event is handled; false reports each as unconsumed.
		return false;
	}

	/**
	 * 
	 * @return int status : 1 is playing, 0 is pause or before loading
	 */
	public int getMpStatus() {
		// Stays -1 when isPlaying throws, as it does on a released player.
		int status = -1;

		try {
			status = podcastMediaPlayer.isPlaying() ? 1 : 0;
		} catch (Exception e) {
		}

		return status;
	}

	public boolean isMpLoaded() {
		return isLoad;
	}

	public String getMpLoadedTitle() {
		return loadedTitle;
	}

	private void initMediaPlayer() {
		podcastMediaPlayer = new MediaPlayer(); // initialize it here
		podcastMediaPlayer.setOnCompletionListener(this);
		podcastMediaPlayer.setOnErrorListener(this);
		podcastMediaPlayer.setOnPreparedListener(this);
		podcastMediaPlayer.setOnSeekCompleteListener(this);
		podcastMediaPlayer.setOnBufferingUpdateListener(this);
		podcastMediaPlayer.setOnInfoListener(this);
		// A partial wake lock keeps the CPU running during playback with the screen off.
		podcastMediaPlayer.setWakeMode(getApplicationContext(),
				PowerManager.PARTIAL_WAKE_LOCK);
	}

	private void load(String url, String title) {
		Log.d(TAG, "Mediaplayer : Loading media start");
		try {
			preLoadedTitle = title;
			podcastMediaPlayer.setDataSource(url);
			// prepareAsync returns at once and onPrepared or onError follows; if setDataSource
			// throws, only a toast appears and isLoad stays false.
			podcastMediaPlayer.prepareAsync();
		} catch (Exception e) {
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	private void playPause() {
		if (!podcastMediaPlayer.isPlaying()) {
			play();
		} else {
			pause();
		}
	}

	private void play() {
		Log.d(TAG, "Not playing, starting stream...");

		try {
			podcastMediaPlayer.start();
		} catch (IllegalStateException e) {
			Log.i(TAG, String.format("Fail to start() : %s", e.getMessage()));
		}

		// Removing before posting keeps a single update loop pending, even when play() is called
		// repeatedly.
		mpPlayBroadcastHandler.removeCallbacks(sendUpdatesToUI);
		mpPlayBroadcastHandler.postDelayed(sendUpdatesToUI,
				mpPlayStatusUpdateInterval);
	}

	private void pause() {
		Log.d(TAG, "Playing, pausing stream...");

		try {
			podcastMediaPlayer.pause();
		} catch (IllegalStateException e) {
			Log.i(TAG, String.format("Fail to pause() : %s", e.getMessage()));
		}
	}

	private void seekTo(final int pos) {
		Log.d(TAG, "Seeking");
		int total = podcastMediaPlayer.getDuration();
		int target = total * pos / 100;
		try {
			mpPlayBroadcastHandler.removeCallbacks(sendUpdatesToUI);
			podcastMediaPlayer.seekTo(target);
		} catch (IllegalStateException e) {
			Log.i(TAG, String.format("Fail to seekTo() : %s", e.getMessage()));
		}

	}

	private PhoneStateListener mPhoneListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {

			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:
				// when Idle i.e no call
				if (isCallingPause) {
					play();
					isCallingPause = false;
				}

				// This runs on every idle state, including the first report after listening
				// starts, whether or not anything is loaded.
				IntentFilter mediaFilter = new IntentFilter(
						Intent.ACTION_MEDIA_BUTTON);
				mediaFilter.setPriority(1001);
				registerReceiver(mediaButtonReceiver, mediaFilter);

				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				// when Off hook i.e in call
				break;
			case TelephonyManager.CALL_STATE_RINGING:
				// when Ringing
				isCallingPause = false;

				boolean isPlay = false;
				try {
					isPlay = podcastMediaPlayer.isPlaying();
				} catch (Exception e) {
				}

				if (isPlay) {
					isCallingPause = true;
					pause();
				}
				try {
					// Unregistering keeps headset buttons from toggling playback during the call.
					unregisterReceiver(mediaButtonReceiver);
				} catch (IllegalArgumentException e) {
					// already given up when the call before this one rang
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Reschedules itself only while playing, so a pause ends the loop; play() or a completed seek
	 * starts it again.
	 */
	private Runnable sendUpdatesToUI = new Runnable() {
		public void run() {
			if (podcastMediaPlayer != null) {
				if (podcastMediaPlayer.isPlaying()) {
					displayLoggingInfo();
					mpPlayBroadcastHandler.postDelayed(this,
							mpPlayStatusUpdateInterval);
				}
			}
		}
	};

	private void showNotification() {
		// Tapping the notification opens the main activity.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, PodcastMainActivity.class), 0);

		int icon = R.drawable.icon;
		CharSequence tickerText = loadedTitle;
		long when = System.currentTimeMillis();

		Notification notification = new Notification(icon, tickerText, when);
		// Ongoing flag keeps the notification from being swiped away; it is cleared by cancelAll
		// on stop, completion or destroy.
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		notification.setLatestEventInfo(getApplicationContext(), getResources()
				.getString(R.string.app_name), loadedTitle, contentIntent);

		mNotificationManager.notify(Notification_ID, notification);
	}

	/**
	 * send current media player play status to activity via broadcast
	 */
	private void displayLoggingInfo() {
		Log.d(TAG, "entered DisplayLoggingInfo");

		int duration = podcastMediaPlayer.getDuration();
		int current = podcastMediaPlayer.getCurrentPosition();
		// The same intent object is reused, so each tick overwrites the previous extras.
		mpPlayIntent.putExtra("total", duration);
		mpPlayIntent.putExtra("current", current);
		mpPlayIntent.putExtra("buffering", bufferingPercent);
		mpPlayIntent.putExtra("title", loadedTitle);

		sendBroadcast(mpPlayIntent);
	}

	/**
	 * send current media player state to activity via broadcast
	 */
	private void broadcastMpState(boolean isLoad) {
		mpStateIntent.putExtra("STATE", isLoad);

		sendBroadcast(mpStateIntent);
	}

	private void broadcastMpInfo(String info) {
		mpInfoIntent.putExtra("INFO", info);

		sendBroadcast(mpInfoIntent);
	}

	/**
	 * Bound clients call getService() to reach this instance and use its public methods directly.
	 */
	public class ServiceBinder extends Binder {
		public PodcastServicePlayer getService() {
			return PodcastServicePlayer.this;
		}
	}

	private static final String TAG = "PodcastServicePlayer";
	// Minimum time between mp update
	private static final int mpPlayStatusUpdateInterval = 1000; // 1 second
}
