/*
 * Keeps a Context for file helpers; exist is static and tells whether a path names an existing
 * file or directory.
 */
package com.minelix.library.file;

import android.content.Context;

import java.io.File;

public class ChFile {
  private static final String TAG ="ChFile";

  Context mContext;
  public ChFile(Context context) {
      mContext = context;
  }
  public static boolean exist(String fileName){
      File file = new File(fileName);
      return file.exists();
  }
}
