package com.minelix.dms500.cover;

/**
 * One place covers are looked up in. CoverManager asks its retrievers in turn: a local one gives
 * the paths of cover files, a web one the addresses to download from.
 */
public interface ICoverRetriever {

	/**
	 * Candidate locations, best first. An empty array or null means this retriever has none.
	 */
	String[] getCoverUrl(AlbumInfo info) throws Exception;

	/**
	 * True when getCoverUrl gives file paths on the phone rather than web addresses.
	 */
	boolean isCoverLocal();

	String getName();
}
