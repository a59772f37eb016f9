/*
 * Listener interface told when a file is moved, copied or deleted.
 */
package com.minelix.ams501.fileManageUnity;

public interface FileChangeCallBack {
    void OnFileMove(String oldPath,String newPath);
    void OnFileCopy(String oldPath,String newPath);
    void OnFileDelete(String fileName);
}
