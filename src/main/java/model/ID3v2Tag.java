package model;

import com.mpatric.mp3agic.ID3v24Tag;

/**
 * A new, empty ID3v2.4 tag, for a file that has none yet.
 */
public class ID3v2Tag extends ID3Tag {
    public ID3v2Tag() {
        super(new ID3v24Tag());
    }
}
