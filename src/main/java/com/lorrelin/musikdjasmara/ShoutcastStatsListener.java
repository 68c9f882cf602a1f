/*
 * Sends Shoutcast listener stats for one item to the activity's track-info display; on error it
 * stores the failing URL, but only for response codes -1 and -3.
 */
package com.lorrelin.musikdjasmara;

final class ShoutcastStatsListener implements ShoutcastInfoLoader.StatsListener {
	final Audio605213 audio;
	final AudioItem item;
	
	ShoutcastStatsListener(Audio605213 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(ListenerStats stats) {
		audio.showTrackInfo(item, stats);
	}

	@Override
	public final void onError(String trackInfoUrl, int responseCode) {
		// Without braces, this if covers only the next assignment.
		if (responseCode == -1 || responseCode == -3)
		audio.lastTrackInfoUrl = trackInfoUrl;
	}
}
