package app.fileops;

/**
 * One selected entry; the file manager routes on type and builds local items with type 2.
 */
public class FileItem {
    public int type;
    public String path;
    public String title;

    public FileItem(int type, String path, String title) {
        this.type = type;
        this.title = title;
        this.path = path;
    }

    @Override
    public String toString() {
        return "[title: " + title + " url:" + path + "]";
    }

}
