package com.minelix.library.util;

import com.minelix.library.file.ChFile;

public class FileUtils {

    /**
     * True when a file or folder stands at the path. Relative paths resolve against the process
     * working directory.
     */
    public static boolean exists(String path) {
        return ChFile.exist(path);
    }
}
