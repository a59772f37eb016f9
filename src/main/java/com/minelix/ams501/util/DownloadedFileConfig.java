/*
 * Persists the downloaded-file list as a single Gson JSON string under the key DownloadedFiles, in
 * the store named by getConfigName. init must run in the constructor before any read or write.
 * loadDownloadedFiles never returns null.
 */
package com.minelix.ams501.util;

import android.content.Context;

import com.google.gson.Gson;

import java.util.ArrayList;

import com.minelix.library.util.ConfigStore;

public class DownloadedFileConfig extends ConfigStore {

    public Gson gson;

    @Override
    public String getConfigName() {
        return "DownloadedFileConfig";
    }

    public DownloadedFileConfig(Context context) {
        super();
        init(context);
        gson = new Gson();
    }

    public DownloadedFileList loadDownloadedFiles()
    {
        DownloadedFileList downloadedFileList = null;
        try {
            String resourceStr = getString("DownloadedFiles", "");
            downloadedFileList = gson.fromJson(resourceStr, DownloadedFileList.class);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // An empty stored value, which Gson parses to null, and a parse failure both fall back to
        // a new list wrapping an empty ArrayList.
        if(downloadedFileList == null)
        {
            downloadedFileList = new DownloadedFileList();
            downloadedFileList.setDownloadedFiles(new ArrayList<DownloadedFile>());
        }
        return downloadedFileList;
    }

    public void saveDownloadedFiles(DownloadedFileList downloadedFileList)
    {
        String resourceStr = gson.toJson(downloadedFileList);
        putString("DownloadedFiles", resourceStr);
    }
}
