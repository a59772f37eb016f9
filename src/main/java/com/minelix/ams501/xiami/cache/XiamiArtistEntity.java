/*
 * Holds one cached artist row. The setters only store what they are given and check nothing, so
 * nulls, negative counts and any category number pass through unchanged.
 */
package com.minelix.ams501.xiami.cache;

/**
 * One row of the artist cache tables of XiamiArtistDatabase. projections lists the columns in
 * the order of the table definition.
 */
public class XiamiArtistEntity {

	/**
	 * The _id column feeds setId and each other name matches a setter, so a query that passes this
	 * array gets its columns back in this order: _id at index 0 and description at index 9.
	 */
	public static final String[] projections = new String[] {
		"_id", "artistName", "artistLogo", "countLikes", "area",
		"englishName", "recommends", "gender", "category", "description"
	};

	private int id;
	private String artistName;
	private String artistLogo;
	private int countLikes;
	private String area;
	private String englishName;
	private int recommends;
	private String gender;
	private int category;
	private String description;

	public void setId(int id) {
		this.id = id;
	}

	public void setArtistName(String artistName) {
		this.artistName = artistName;
	}

	public void setArtistLogo(String artistLogo) {
		this.artistLogo = artistLogo;
	}

	public void setCountLikes(int countLikes) {
		this.countLikes = countLikes;
	}

	public void setArea(String area) {
		this.area = area;
	}

	public void setEnglishName(String englishName) {
		this.englishName = englishName;
	}

	public void setRecommends(int recommends) {
		this.recommends = recommends;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public void setCategory(int category) {
		this.category = category;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public String toString() {
		// Prints nine of the ten fields; description is not included in the text.
		return "id:" + id
				+ ",artistName:" + artistName
				+ ",artistLogo:" + artistLogo
				+ ",countLikes:" + countLikes
				+ ",area:" + area
				+ ",englishName:" + englishName
				+ ",recommends:" + recommends
				+ ",gender:" + gender
				+ ",category:" + category;
	}
}
