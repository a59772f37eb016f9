package app.fileops;

/**
 * Told by the transfer tasks about each file they change, from whatever thread they run on:
 * onMoved when a file left oldPath for newPath, onDeleted when it is gone, onChanged when a copy of
 * oldPath now stands at newPath.
 */
public interface CopyListener {

    void onMoved(String oldPath, String newPath);

    void onDeleted(String path);

    void onChanged(String oldPath, String newPath);
}
