/*
 * Fills the activity's track-info fields from a loaded TrackInfo, then refreshes the views and
 * replaces dialog 3 with dialog 2.
 */
package com.lorrelin.musikdjasmara;

final class TrackInfoCallback implements TrackInfoLoadCallback {
	final Audio605213 audio;
	final AudioItem item;
	
	TrackInfoCallback(Audio605213 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with the item's title and description but blank
		// artist, album and year.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}
}
