/*
 * Drives PodcastServicePlayer directly as a started service. Before each test the media player
 * shadow learns a 240-second episode, and a LOAD command loads it. Later commands arrive as start
 * intents through command. Tests check the status getters, the bound service, the ongoing
 * notification and broadcasts read back from the application shadow. They also check the headset
 * button, sent as an ordered MEDIA_BUTTON broadcast, and call states set on the telephony shadow.
 * The main looper is idled after each step so the player's posted and timed work runs.
 */
package com.melvenia.simplefeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PodcastServicePlayerTest {
	private static final String MEDIA = "http://media.example.com/media/201/chips.mp3";
	private static final String NEXT = "http://media.example.com/media/201/compilers.mp3";
	private ServiceController<PodcastServicePlayer> controller;
	private PodcastServicePlayer player;

	@Before
	public void loadAnEpisode() {
		// The shadow media player plays only URLs it has been told about: this one is 240,000 ms
		// long and prepares with no delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MEDIA), new ShadowMediaPlayer.MediaInfo(240000, 0));
		controller = Robolectric.buildService(PodcastServicePlayer.class).create();
		player = controller.get();
		command(new Intent().putExtra("COMMAND", "LOAD").putExtra("URL", MEDIA).putExtra("TITLE", "Chips"));
	}

	@Test
	public void loadsPlaysPausesAndSeeksWithAnOngoingNotification() {
		assertTrue(player.isMpLoaded());
		// Status is 1 right after LOAD while playing, and each PLAYPAUSE toggles it to 0 and back.
		assertEquals(1, player.getMpStatus());
		// onBind returns a binder whose getService yields the service with the loaded title.
		PodcastServicePlayer bound = ((PodcastServicePlayer.ServiceBinder) player.onBind(new Intent())).getService();
		assertEquals("Chips", bound.getMpLoadedTitle());
		NotificationManager notifications = (NotificationManager) player.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		// The notification carries the ongoing flag while an episode is loaded.
		assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);

		command(new Intent().putExtra("COMMAND", "PLAYPAUSE"));
		assertEquals(0, player.getMpStatus());
		command(new Intent().putExtra("COMMAND", "PLAYPAUSE"));
		assertEquals(1, player.getMpStatus());

		// SEEK takes a percentage: 25 % of 240,000 ms is 60,000 ms. After one more second of
		// playback the progress broadcast reports 61 s.
		command(new Intent().putExtra("COMMAND", "SEEK").putExtra("VALUE", 25));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		Intent update = lastBroadcast(PodcastServicePlayer.BROADCAST_ACTION_MP_PLAY);
		assertEquals(240000, update.getIntExtra("total", 0));
		assertEquals(61, update.getIntExtra("current", 0) / 1000);
		assertEquals("Chips", update.getStringExtra("title"));

		// the next episode is not seekable until it is prepared
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(NEXT), new ShadowMediaPlayer.MediaInfo(120000, 500));
		command(new Intent().putExtra("COMMAND", "LOAD").putExtra("URL", NEXT).putExtra("TITLE", "Compilers"));
		// NEXT prepares with a 500 ms delay, so mpSeekTo returns false until the looper has run
		// 500 ms.
		assertFalse(bound.mpSeekTo(25));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(bound.mpSeekTo(25));
		assertEquals("Compilers", bound.getMpLoadedTitle());

		// STOP drops the status below 1 and removes the notification. Afterwards a headset press
		// reloads nothing, so seeking still fails.
		command(new Intent().putExtra("COMMAND", "STOP"));
		assertTrue(player.getMpStatus() < 1);
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
		pressHeadsetButton();
		assertFalse(bound.mpSeekTo(25));
	}

	@Test
	public void theHeadsetButtonTogglesAndARingingCallPauses() {
		pressHeadsetButton();
		// A headset hook key in an ordered MEDIA_BUTTON broadcast toggles play and pause.
		assertEquals(0, player.getMpStatus());
		pressHeadsetButton();
		assertEquals(1, player.getMpStatus());

		TelephonyManager telephony = (TelephonyManager) player.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
		// A ringing call pauses playback, and the return to idle resumes it.
		assertEquals(0, player.getMpStatus());
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertEquals(1, player.getMpStatus());

		// paused by the user, it stays paused after a call the user makes
		command(new Intent().putExtra("COMMAND", "PLAYPAUSE"));
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertEquals(0, player.getMpStatus());

		// a second call rings during the first
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
		// Through ringing, off-hook, ringing again and idle, the user's earlier pause is kept. One
		// headset press then brings the status back to 1.
		pressHeadsetButton();
		assertEquals(1, player.getMpStatus());
	}

	@Test
	public void theEndOfTheEpisodeClearsTheStateAndStops() {
		// Idling the full 240,000 ms plays the episode to its end. The service then reports
		// nothing loaded, broadcasts STATE false and stops itself.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(240000));
		assertFalse(player.isMpLoaded());
		assertFalse(lastBroadcast(PodcastServicePlayer.BROADCAST_ACTION_MP_STATE).getBooleanExtra("STATE", true));
		assertTrue(shadowOf(player).isStoppedBySelf());

		// calls after the service is gone find nothing of it
		controller.destroy();
		// After destroy, changing the call state runs without error, and no MEDIA_BUTTON receiver
		// remains registered with the application.
		TelephonyManager telephony = (TelephonyManager) player.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(Intent.ACTION_MEDIA_BUTTON)).isEmpty());
	}

	private static void pressHeadsetButton() {
		// Idling after the send lets the receiver handle the key before the caller asserts.
		RuntimeEnvironment.getApplication().sendOrderedBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
				.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK)), null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void command(Intent intent) {
		// Each command is delivered as a fresh start with start id 1, followed by an idle of the
		// main looper.
		controller.withIntent(intent).startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Returns the last broadcast of that action sent through the application, or null if there was
	 * none.
	 */
	private static Intent lastBroadcast(String action) {
		Intent last = null;
		for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if (action.equals(sent.getAction()))
				last = sent;
		}
		return last;
	}
}
