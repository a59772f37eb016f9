package app.fileops;

/**
 * One selected entry; the file manager routes on type and builds local items with type 2.
 */
public class FileItem {
    public int type;
    public String path;
    public String title;

    public FileItem(int paramInt, String paramString1, String paramString2) {
        this.type = paramInt;
        this.title = paramString2;
        this.path = paramString1;
    }

    @Override
    public String toString() {
        return "[title: " + title + " url:" + path + "]";
    }

}
