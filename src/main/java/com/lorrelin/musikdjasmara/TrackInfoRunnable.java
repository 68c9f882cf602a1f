/*
 * Opens the track-info dialog with only the item's title and description, leaving artist, album,
 * year and Shoutcast blank. Unlike TrackInfoCallback, it prepares the dialog before the fields are
 * set.
 */
package com.lorrelin.musikdjasmara;

final class TrackInfoRunnable implements Runnable {
	final Audio605213 audio;
	final AudioItem item;
	
	TrackInfoRunnable(Audio605213 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.prepareTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
