/*
 * Unwraps the command carried in EXTRA_ORIGIN_INTENT on IntentService's worker thread. For
 * ACTION_WRITE_DATA it writes the payload to the connected lamp through BlunoLibrary.valuesend. A
 * long data word goes out as one six-byte frame, and a router SSID and password go out as two
 * frames, SSID first, followed by a local ACTION_UPDATE_DEVS broadcast. Intents without the
 * wrapped extra, and wrapped intents with any other action, are dropped.
 */
package com.cynero.inlit;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

/**
 * Carries data words and router settings from the screens to the connected lamp. Commands arrive
 * wrapped in EXTRA_ORIGIN_INTENT, as MusicIntentService takes them.
 */
public class BolbIntentService extends IntentService {
	private static final String TAG = "BolbIntentService";

	public static final String ACTION_WRITE_DATA = "ACTION_WRITE_DATA";
	public static final String ACTION_UPDATE_DEVS = "ACTION_UPDATE_DEVS";

	public static final String EXTRA_ORIGIN_INTENT = "EXTRA_ORIGIN_INTENT";
	public static final String EXTRA_DATA_CBWRGB = "EXTRA_DATA_CBWRGB";
	public static final String EXTRA_ROUTER_SSID = "EXTRA_ROUTER_SSID";
	public static final String EXTRA_ROUTER_PSWD = "EXTRA_ROUTER_PSWD";

	public BolbIntentService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || !intent.hasExtra(EXTRA_ORIGIN_INTENT)) {
			return;
		}
		Intent originIntent = intent.getParcelableExtra(EXTRA_ORIGIN_INTENT);
		if (originIntent.getAction() == null) {
			Log.w(TAG, "intent has no action");
		} else if (originIntent.getAction().equals(ACTION_WRITE_DATA)) {
			if (originIntent.hasExtra(EXTRA_DATA_CBWRGB)) {
				// The 0 default is never used, since hasExtra was checked first.
				long lData = originIntent.getLongExtra(EXTRA_DATA_CBWRGB, 0);
				// The six low bytes of the word, lowest first, as AlarmActivity packs them
				byte[] bos = new byte[6];
				for (int i = 0; i < bos.length; i++) {
					// Example: 0x90FF00FFD700 gives the bytes 00 D7 FF 00 FF 90, and any bits
					// above bit 47 are dropped.
					bos[i] = (byte) (lData >> (8 * i));
				}
				BlunoLibrary.valuesend(bos);
			}
			if (originIntent.hasExtra(EXTRA_ROUTER_SSID) && originIntent.hasExtra(EXTRA_ROUTER_PSWD)) {
				// Runs only when both strings are present; getBytes uses the platform charset,
				// which is UTF-8 on Android.
				BlunoLibrary.valuesend(originIntent.getStringExtra(EXTRA_ROUTER_SSID).getBytes());
				BlunoLibrary.valuesend(originIntent.getStringExtra(EXTRA_ROUTER_PSWD).getBytes());
				LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_UPDATE_DEVS));
			}
		}
	}
}
