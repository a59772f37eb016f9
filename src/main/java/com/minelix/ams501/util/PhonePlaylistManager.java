/*
 * Stores a phone-side playlist, play position and play time for each device, keyed by the name
 * passed to setDeviceName. That name must be set first: while it is empty, every public accessor
 * logs an error and does nothing or returns 0 or null. The inner PlaylistConfig saves the playlist
 * as Gson JSON under the bare device name, and saves position and time under the name plus a
 * suffix. The playlist can be filled in two ways. LazyUpdatePlaylist schedules a debounced fetch
 * of the MPD playlist on the main looper. setPlaylist(PendingPlaySongList) converts a reordered
 * pending list.
 */
package com.minelix.ams501.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.minelix.dms500.AppContext;
import com.minelix.library.file.AppConfigBase;
import com.minelix.library.mpd.IMpdDataCallback;
import com.minelix.library.mpd.MpdCommonRequest;
import com.minelix.library.mpd.data.Song;
import com.minelix.library.mpd.data.SongList;
import com.minelix.dms500phone.upnp.utils.StringUtils;
import com.google.gson.Gson;

import java.util.ArrayList;

public class PhonePlaylistManager
{
	private static final String TAG = "PhonePlaylistManager";
	Context mContext;
	PlaylistConfig mPlaylistConfig;
	/**
	 * Storage key for all per-device values; an empty or unset name turns every accessor into a
	 * logged no-op.
	 */
	String mStrDeviceName;
	
	public PhonePlaylistManager( Context context )
	{
		mContext = context;
		mPlaylistConfig = new PlaylistConfig( context );
	}
	
	/**
	 * Main-looper handler, so mRunnable always starts on the UI thread when LazyUpdatePlaylist
	 * posts it.
	 */
	public  Handler mHandler = new Handler( Looper.getMainLooper() );

	public void setDeviceName( String name )
	{
		mStrDeviceName = name;
	}
	
	public String getDeviceName()
	{
		return mStrDeviceName;
	}
	
	public void setPlayPosition( int pos )
	{
		if( !isValid() )
		{
			AppLog.e( TAG, "mStrDeviceName not set yet" );
			return;
		}
		mPlaylistConfig.setPlayPosition( mStrDeviceName, pos);
	}
	
	public int getPlayPosition()
	{
		if( !isValid() )
		{
			AppLog.e( TAG, "mStrDeviceName not set yet" );
			// 0 matches the default PlaylistConfig returns when nothing has been stored.
			return 0;
		}
		return mPlaylistConfig.getPlayPosition( mStrDeviceName );
	}

	public void setPlayTime( int pos )
	{
		if( !isValid() )
		{
			AppLog.e( TAG, "mStrDeviceName not set yet" );
			return;
		}
		mPlaylistConfig.setPlayTime( mStrDeviceName, pos);
	}
	
	public int getPlayTime()
	{
		if( !isValid() )
		{
			AppLog.e( TAG, "mStrDeviceName not set yet" );
			return 0;
		}
		return mPlaylistConfig.getPlayTime( mStrDeviceName );
	}
	
	public void setPlaylist( FavoriteTrackList tracklist )
	{
		if( !isValid() )
		{
			AppLog.e( TAG, "mStrDeviceName not set yet" );
			return;
		}
		mPlaylistConfig.setPlaylist( mStrDeviceName, tracklist );
	}
	
	public FavoriteTrackList getPlaylist()
	{
		if( !isValid() )
		{
			AppLog.e( TAG, "mStrDeviceName not set yet" );
			// Unlike PlaylistConfig.getPlaylist, which never returns null, this path returns null,
			// so callers must check the result.
			return null;
		}
		return mPlaylistConfig.getPlaylist( mStrDeviceName );
	}
	
	public void clearPlaylist()
	{
		if( !isValid() )
		{
			AppLog.e( TAG, "mStrDeviceName not set yet" );
			return;
		}
		// An empty list is written rather than the key being removed, so later reads parse to an
		// empty list.
		FavoriteTrackList tracklist = new FavoriteTrackList();
		tracklist.setFavorites( new ArrayList<FavoriteTrack>() );
		
		mPlaylistConfig.setPlaylist( mStrDeviceName, tracklist );
	}
	
	/**
	 * Fetches the current MPD playlist and overwrites the stored one with the converted songs;
	 * onError is empty, so a failed request leaves the stored playlist unchanged.
	 */
	Runnable mRunnable = new Runnable() {
		@Override
		public void run() {
			MpdCommonRequest.getPlayList(null, 
					new IMpdDataCallback<SongList>() {
						@Override
						public void onSuccess(SongList data) {
							ArrayList<FavoriteTrack> playlist = new ArrayList<FavoriteTrack>();
							for ( Song song: data.list ) {
								FavoriteTrack favoriteTrack = new FavoriteTrack();
								favoriteTrack.setArtist(song.artist);
								favoriteTrack.setAlbum(song.album);
								favoriteTrack.setTrack(song.getTitle());
								UrlParse parseResult =  UrlParse.parse(song.file);
								int sourceType =  UrlParse.mapToSourceType(parseResult);
								// -1 means the file URL could not be mapped to a source type; such
								// songs are dropped from the saved list.
								if ( sourceType != -1 ) {
									favoriteTrack.setPlayUrl(parseResult.url);
									favoriteTrack.setSourceType(sourceType);
									if ( song.isSongCommentValid() )
										favoriteTrack.setNetSongId(song.songComment.getNetSongId());
									favoriteTrack.setCoverUrl(song.AlbumUri);
									playlist.add(favoriteTrack);
								}
							}
							FavoriteTrackList saveTracklist = new FavoriteTrackList();
							saveTracklist.setFavorites( playlist );
							// Saved under the device name current when the callback runs; if the
							// name is empty by then, the result is only logged.
							setPlaylist( saveTracklist );
						}

						@Override
						public void onError(int code, String msg) {
						}
					});
		}
	};
	
	public void LazyUpdatePlaylist() {
		// Default debounce delay of 500 ms.
		LazyUpdatePlaylist(500);
	}
	public void LazyUpdatePlaylist(int delayMs) {
		// Removing the pending runnable first collapses rapid calls into one fetch: with a 500 ms
		// delay, calls at 0 ms and 300 ms produce a single fetch at 800 ms.
		mHandler.removeCallbacks( mRunnable);
		mHandler.postDelayed(mRunnable, delayMs);
	}

	public void setPlaylist( PendingPlaySongList pendingPlaySongList )
	{
		// An empty pending list returns without saving, so the previously stored playlist is kept.
		if ( pendingPlaySongList.pendingPlaySongList.size() == 0 ) 
			return;
		// Conversion walks the reordered list, so the saved order follows
		// PendingPlayManager.reorderList rather than the input order.
		PendingPlaySongList newPlayList = PendingPlayManager.reorderList( pendingPlaySongList );
		
		boolean isNeedShowError = false;
		
		ArrayList<PendingPlaySong> pendingPlayList = newPlayList.pendingPlaySongList;
		
		ArrayList<FavoriteTrack> playlist = new ArrayList<FavoriteTrack>();
		for ( PendingPlaySong pendingPlaySong: pendingPlayList ) {
			FavoriteTrack favoriteTrack = new FavoriteTrack();
			favoriteTrack.setArtist(pendingPlaySong.artist);
			favoriteTrack.setAlbum(pendingPlaySong.album);
			favoriteTrack.setTrack(pendingPlaySong.track);
			String playUrl = null;
			// Only source type 0 URLs go through UrlParse and are stored as the parsed URL; other
			// types keep their URL as given.
			if ( pendingPlaySong.sourceType == 0 ) {
				UrlParse parseResult =  UrlParse.parse(pendingPlaySong.playUrl);
				playUrl = parseResult.url;
			}
			else
				playUrl = pendingPlaySong.playUrl;
			// A null URL is flagged unless the track is type 2 with a nonzero net song id. For
			// example, type 2 with id 5 is not flagged, type 2 with id 0 is, and type 1 is always
			// flagged. Flagged tracks are still saved.
			if ( ( playUrl == null )&& (pendingPlaySong.sourceType!= 2) )
				isNeedShowError = true;

			else if ( ( playUrl == null ) && (pendingPlaySong.sourceType == 2) && ( pendingPlaySong.netSongId == 0))
				isNeedShowError = true;
			
						
			favoriteTrack.setPlayUrl(playUrl);
			favoriteTrack.setSourceType(pendingPlaySong.sourceType);
			favoriteTrack.setNetSongId(pendingPlaySong.netSongId);
			favoriteTrack.setCoverUrl(pendingPlaySong.coverUrl);
			playlist.add(favoriteTrack);
		}
		// One message is shown however many tracks were flagged, and the save below still happens.
		if (isNeedShowError)
		{
			AppContext.getInstance().showErrorMessage("错误", "存入手机播放列表的播放地址为空");
			
		}
		FavoriteTrackList saveTracklist = new FavoriteTrackList();
		saveTracklist.setFavorites( playlist );
		setPlaylist( saveTracklist );
	}
	private boolean isValid()
	{
		return !StringUtils.isEmpty( mStrDeviceName );
	}

	/**
	 * Preferences store named "PhonePlaylist". For device "Hall" the keys are "Hall" for the
	 * playlist JSON, "HallPlayPosition" and "HallPlayTime".
	 */
	public class PlaylistConfig extends AppConfigBase
	{
		private static final String TAG = "PlaylistConfig";
		private Gson mGson = new Gson();
		@Override
		protected String getSaveFileName() {
			return "PhonePlaylist";
		}
		
		public PlaylistConfig(Context context) {
			super(context);
		}
		
		public void setPlayPosition( String deviceName,int value )
		{
			setValue( deviceName + "PlayPosition", value );
		}
		
		public int getPlayPosition( String deviceName )
		{
			return getValue( deviceName + "PlayPosition", 0 );
		}
		
		public void setPlayTime( String deviceName,int value )
		{
			setValue( deviceName + "PlayTime", value );
		}
		
		public int getPlayTime( String deviceName )
		{
			return getValue( deviceName + "PlayTime", 0 );
		}
		
		public void setPlaylist( String deviceName,FavoriteTrackList list )
		{
			setValue(  deviceName, mGson.toJson( list ) );
		}
		
		public FavoriteTrackList getPlaylist( String deviceName )
		{
			FavoriteTrackList list = null;
			try
			{
				String str = getValue( deviceName, "");
				// A parse failure is caught and only printed, leaving list null.
				list = mGson.fromJson( str, FavoriteTrackList.class );	
			}
			catch( Exception e)
			{
				e.printStackTrace();
			}
			// Covers both a failed parse and a null result, so callers always get a list with a
			// non-null favorites list.
			if( list == null )
			{
				list = new FavoriteTrackList();
				list.setFavorites( new ArrayList<FavoriteTrack>() );
			}
			return list;
		}
	}
}
