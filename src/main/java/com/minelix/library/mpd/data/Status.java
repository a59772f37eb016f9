/*
 * Holds the player state reported by a status reply as public fields with getters, filled one
 * name/value pair at a time through parse. A caller constructs it, which sets the starting values,
 * then calls parse for each pair; most keys overwrite a single field, audio is handed to the
 * AudioFormat instance, and unrecognized keys change nothing. Text values are mapped onto the
 * nested enums, and each enum falls back to its own unknown-like constant when the text does not
 * match.
 */
package com.minelix.library.mpd.data;

import com.minelix.library.mpd.util.MpdResponse;
import com.minelix.library.util.ValueParser;

public class Status extends MpdResponse{
	
	private final static String TAG = "Status";
	
	public int getCurrentSongPosition() {
		return pos;
	}

	public long getElapsedMs() {
		return elapsedMs;
	}

	public int getElapsedTime() {
		return elapsedTime;
	}

	public String getErrorMessage() {
		return error;
	}

	public int getNextSongPosition() {
		return nextPos;
	}

	public PlayState getPlayState() {
		return state;
	}

	public int getPlaylistLength() {
		return playlistlength;
	}

	public int getTotalTime() {
		return totalTime;
	}

	public int getUpdatingDbId() {
		return updatingDbId;
	}

	public int getVolume() {
		return volume;
	}

	public enum PlayState{
		MPD_STATE_UNKNOWN, 
		MPD_STATE_STOP, 
		MPD_STATE_PLAY, 
		MPD_STATE_PAUSE, ;
		/**
		 * Matches only the exact constant names, such as "MPD_STATE_PLAY"; the protocol words
		 * play, pause and stop are mapped by toPlayState instead. Null or unmatched text makes
		 * valueOf throw, which yields MPD_STATE_UNKNOWN.
		 */
		public static PlayState toCMD(String cmd) {
			try {
				return valueOf(cmd);
			} catch (Exception e) {
				return MPD_STATE_UNKNOWN;
			}
		}
	}
	/**
	 * Stays null until a playmode line is parsed, because the constructor does not set it, so
	 * getPlaymode can return null.
	 */
	public Playmode playmode;
	public enum Playmode{
		sequence, all, shuffle, single, none;
		/**
		 * The lowercase constant names match the text directly; null or any other text gives none.
		 */
		public static Playmode tocmd(String cmd) {
			try {
				return valueOf(cmd);
			} catch (Exception e) {
				return none;
			}
		}
	}
	
	public enum Poweron{
		unknown,on,off,startup,ok;
		
		public static Poweron toCMD(String cmd) {
			try {
				return valueOf(cmd);
			} catch (Exception e) {
				return unknown;
			}
		}
	}

	public enum Brightness_Level{
		unknown,off,low,middle,high;
		public static Brightness_Level toCMD(String cmd) {
			try {
				return valueOf(cmd);
			} catch (Exception e) {
				return unknown;
			}
		}
	}
	
	public enum Bluetooth_State{
		Unknown,Pairing,Connecting,Connected;
		public static Bluetooth_State toCMD(String cmd) {
			try {
				return valueOf(cmd);
			} catch (Exception e) {
				return Unknown;
			}
		}
		
		/**
		 * Gives display text; Unknown falls through the switch to the empty string.
		 */
		public static String toString(Bluetooth_State bs){
			switch(bs){
				case Pairing:
					return "Pairing";
				case Connecting:
					return "Connecting";
				case Connected:
					return "Connected successful!";
			}
			return "";
		}
	}
	
	public int regulate;
	public int volume;
	public boolean repeat;
	public boolean random;
	public boolean single;
	public boolean consume;
	public int playlist;
	public int playlistlength;
	public PlayState state;
	public int pos;
	public int songid;
	public int nextPos;
	public int nextsongid;
	public int elapsedTime;
	public int totalTime;
	public long elapsedMs;
	public int bitrate;
	public int xfade;
	public float mixrampdb;
	public float mixrampdelay;
	public AudioFormat audio;
	public int updatingDbId;
	public int errorCode;
	public String error;
	public boolean mute;
	public float volume_db;
	public String volume_policy;
	public boolean tube;
	public String rate;
	public long duration;
	
	public Playmode getPlaymode(){
		return playmode;
	}
	
	public String source_name;
	public String icon_url;
	public Poweron poweron;
	public Bluetooth_State bluetooth_state;
	public int scanning_neighbors;
	public int brightness;
	public Brightness_Level brightness_level;
	
	public int buffered;
	public boolean mEqSwitch;

	public int getBitrate() {
		return bitrate;
	}

	/**
	 * The constructor always sets audio, but the field is public, so these getters still guard
	 * against null and return "" or -1.
	 */
	public String getBits() {
		if(audio == null)
			return "";
		return audio.bits;
	}

	public int getChannels() {
		if(audio == null)
			return -1;
		return audio.channels;
	}

	public String getSamplerate() {
		if(audio == null)
			return "";
		return audio.samplerate;
	}

	/**
	 * Starting values are -1 for volume, playlist, positions, ids, bitrate, xfade, mixramp and
	 * updatingDbId, 0 or empty for counts, times and text, and 1 for regulate; playmode,
	 * source_name, icon_url, duration, errorCode and mEqSwitch keep Java defaults.
	 */
	public Status(){
		regulate = 1;
		volume = -1;
		repeat = false;
		random = false;
		single = false;
		consume = false;
		playlist = -1;
		playlistlength = 0;
		state = PlayState.MPD_STATE_UNKNOWN;
		pos = -1;
		songid = -1;
		nextPos = -1;
		nextsongid = -1;
		elapsedTime = 0;
		totalTime = 0;
		elapsedMs = 0;
		bitrate = -1;
		xfade = -1;
		mixrampdb = -1.0f;
		mixrampdelay = -1.0f;
		audio = new AudioFormat();
		updatingDbId = -1;
		error = "";
		
		mute = false;
		volume_db = 0;
		volume_policy = "";
		
		tube = false;
		rate = "";
		
		
		poweron = Poweron.unknown;
		bluetooth_state = Bluetooth_State.Unknown;
		scanning_neighbors = 0;
		brightness = 0;
		brightness_level = Brightness_Level.unknown;
		
		buffered = 0;
	}

	/**
	 * Returns false only for a null or empty name, or a time, elapsed or buffered value that does
	 * not split into exactly two parts, leaving that field unchanged; any other key, known or not,
	 * returns true. The time, elapsed, buffered and error branches call methods on value, so it
	 * must be non-null there. The second argument passed to ValueParser.parseInt differs by key: 0
	 * for most, -1 for updating_db and 1 for regulate.
	 */
	public boolean parse(String name, String value)
	{
		if((name == null) ||(name.isEmpty()))
		{
			return false;
		}
		if(name.compareTo("volume") == 0)
		{
			volume = ValueParser.parseInt(value, 0);
		}
		else if(name.compareTo("repeat") == 0)
		{
			repeat = ValueParser.parseBoolean(value);
		}
		else if(name.compareTo("random") == 0)
		{
			random = ValueParser.parseBoolean(value);
		}
		else if(name.compareTo("single") == 0)
		{
			single = ValueParser.parseBoolean(value);
		}
		else if(name.compareTo("consume") == 0)
		{
			consume = ValueParser.parseBoolean(value);
		}
		else if(name.compareTo("playlist") == 0)
		{
			playlist = ValueParser.parseInt(value, 0);
		}
		else if(name.compareTo("playlistlength") == 0)
		{
			playlistlength = ValueParser.parseInt(value, 0);
		}
		else if(name.compareTo("state") == 0)
		{
			state = toPlayState(value);
		}
		else if(name.compareTo("song") == 0)
		{
			pos = ValueParser.parseInt(value, 0);
		}
		else if(name.compareTo("songid") == 0)
		{
			songid = ValueParser.parseInt(value, 0);
		}
		else if(name.compareTo("nextsong") == 0)
		{
			nextPos = ValueParser.parseInt(value, 0);
		}
		else if(name.compareTo("nextsongid") == 0)
		{
			nextsongid = ValueParser.parseInt(value, 0);
		}
		else if(name.compareTo("time") == 0)
		{
			// For example "30:245" sets elapsedTime to 30 and totalTime to 245.
			String [] data = value.split(":");
			if(data.length != 2)
				return false;
			elapsedTime = ValueParser.parseInt(data[0], 0);
			totalTime = ValueParser.parseInt(data[1], 0);
		}
		else if(name.compareTo("elapsed") == 0)
		{
			// Splits on a literal dot: "12.345" gives 12 * 1000 + 345 = 12345.
			String [] data = value.split("\\.");
			if(data.length != 2)
				return false;
			elapsedMs = ValueParser.parseInt(data[0], 0) * 1000;
			elapsedMs += ValueParser.parseInt(data[1], 0);
		}
		else if(name.compareTo("bitrate") == 0)
		{
			bitrate = ValueParser.parseInt(value, 0);
		}
		else if(name.compareTo("xfade") == 0)
		{
			xfade = ValueParser.parseInt(value, 0);
		}
		else if(name.compareTo("mixrampdb") == 0)
		{
			mixrampdb = ValueParser.parseFloatOr(value, 0);
		}
		else if(name.compareTo("mixrampdelay") == 0)
		{
			mixrampdelay = ValueParser.parseFloatOr(value, 0);
		}
		else if(name.compareTo("audio") == 0)
		{
			audio.parse(value);
		}
		else if(name.compareTo("updating_db") == 0)
		{
			updatingDbId = ValueParser.parseInt(value, -1);
		}
		else if(name.compareTo("error") == 0)
		{
			error = value;
			// errorCode is read from the text between the first '[' and the first ']', so "x[12]"
			// gives "12"; without both brackets errorCode keeps its previous value.
			if(error.indexOf("[") != -1 && error.indexOf("]") != -1)
			{
				errorCode = ValueParser.parseIntValue(error.substring(error.indexOf("[")+1, error.indexOf("]")));
			}
		}
		else if(name.compareTo("mute") == 0)
		{
			mute = ValueParser.parseIntValue(value) == 1;
		}
		else if(name.compareTo("volume_db") == 0)
		{
			volume_db = ValueParser.parseFloat(value);
		}
		else if(name.compareTo("volume_policy") == 0)
		{
			volume_policy = value;
		}
		else if(name.compareTo("tube") == 0)
		{
			tube = ValueParser.parseIntValue(value) == 1;
		}
		else if(name.compareTo("rate") == 0)
		{
			rate = value;
		}
		else if(name.compareTo("duration") == 0)
		{
			// Seconds become milliseconds: "3.5" gives 3500.
			duration = (long)(ValueParser.parseFloat(value) * 1000L);
		}
		else if(name.compareTo("playmode") == 0)
		{
			playmode = Playmode.tocmd(value);
		}
		else if(name.compareTo("source_name") == 0)
		{
			source_name = value;
		}
		else if(name.compareTo("poweron") == 0)
		{
			poweron = Poweron.toCMD(value);
		}
		else if(name.compareTo("icon_url") == 0)
		{
			icon_url = value;
		}
		else if(name.compareTo("bluetooth_state") == 0)
		{
			bluetooth_state = Bluetooth_State.toCMD(value);
		}
		else if(name.compareTo("scanning_neighbors") == 0)
		{
			scanning_neighbors = ValueParser.parseIntValue(value);
		}
		else if(name.compareTo("brightness") == 0)
		{
			brightness = ValueParser.parseIntValue(value);
		}
		else if(name.compareTo("brightness_level") == 0)
		{
			brightness_level = Brightness_Level.toCMD(value);
		}
		
		else if(name.compareTo("buffered") == 0)
		{
			// Only the whole part is kept: "42.7" gives 42.
			String [] data = value.split("\\.");
			if(data.length != 2)
				return false;
			buffered = ValueParser.parseInt(data[0], 0);
		}
		else if(name.compareTo("eq") == 0)
		{
			mEqSwitch = ValueParser.parseInt(value, 0) != 0;
		}
		else if(name.compareTo("regulate") == 0)
		{
			regulate = ValueParser.parseInt(value, 1);
		}
		
		return true;
	}
	
	/**
	 * Maps the protocol words play, pause and stop; null, empty or any other text gives
	 * MPD_STATE_UNKNOWN.
	 */
	public static PlayState toPlayState(String status)
	{
		if((status == null)||(status.isEmpty()))
		{
			return PlayState.MPD_STATE_UNKNOWN;
		}
		if(status.compareTo("play") == 0)
		{
			return PlayState.MPD_STATE_PLAY;
		}
		else if(status.compareTo("pause") == 0)
		{
			return PlayState.MPD_STATE_PAUSE;
		}
		else if(status.compareTo("stop") == 0)
		{
			return PlayState.MPD_STATE_STOP;
		}
		return PlayState.MPD_STATE_UNKNOWN;
	}

}
