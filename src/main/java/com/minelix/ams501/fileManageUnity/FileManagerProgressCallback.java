package com.minelix.ams501.fileManageUnity;

/**
 * Progress is BytesCopied over TotalBytes; for example, 512 of 2048 bytes is a quarter done.
 */
public interface FileManagerProgressCallback {
    /**
     * 进度回调方法
     * @param jobid 任务ID
     * @param TotalBytes 总共需要拷贝的字节数
     * @param BytesCopied 已经拷贝的字节数
     * @param strSourceFileName 拷贝文件的ID地址
     * @param strSourcePath 拷贝源目录
     * @param strDestPath 拷贝目标目录
     */
    public  void onProgress(int jobid,long TotalBytes, long BytesCopied,String strSourceFileName, String strSourcePath, String strDestPath);
}
