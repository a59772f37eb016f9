/*
 * A serializable holder for a type string, such as TYPE_RADIO or TYPE_TRACK, and a program
 * schedule id; under Gson the id uses the JSON name program_schedule_id, while type keeps its
 * field name.
 */
package com.minelix.library.mpd.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class XimalayaExtra implements Serializable{
	public static final String TYPE_RADIO = "radio";
	public static final String TYPE_TRACK = "track";

	@SerializedName("program_schedule_id")
	private long programScheduleId;
	private String type;
	public XimalayaExtra(String type, long id){
		programScheduleId = id;
		this.type = type;
	}
	public long getProgramScheduleId() {
		return programScheduleId;
	}
	public String getType() {
		return type;
	}
	public void setProgramScheduleId(long programScheduleId) {
		this.programScheduleId = programScheduleId;
	}
	public void setType(String type) {
		this.type = type;
	}
}
