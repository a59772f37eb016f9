/*
 * Holds a list of downloaded-file records, whose JSON key is mapped to "downloaded_files" through
 * Gson's SerializedName, and prints them one per line between brackets.
 */
package com.minelix.ams501.util;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class DownloadedFileList implements Serializable {
	
	@SerializedName("downloaded_files")
	private List<DownloadedFile> downloadedFiles;

	public List<DownloadedFile> getDownloadedFiles() {
		return this.downloadedFiles;
	}

	public void setDownloadedFiles(List<DownloadedFile> downloadedFiles) {
		this.downloadedFiles = downloadedFiles;
	}

	@Override
	public String toString() {
		String str = "DownloadedFileList[\n";
		// A null list prints just the empty bracket pair.
		if(this.downloadedFiles != null) for(DownloadedFile f : this.downloadedFiles) {
			str += f + "\n";
		}
		str += "]\n";
		return str;
	}
}
