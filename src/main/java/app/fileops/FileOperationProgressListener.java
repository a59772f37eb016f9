package app.fileops;

/**
 * Progress of a file job. percent is 0..100 over the whole job, or -1 when the job ended without
 * success (then the names are null). done and total count files, name is the current file's title,
 * fromPath and toPath the source and destination labels, speed bytes per second (-1 when not
 * measured).
 */
public interface FileOperationProgressListener {

    void onProgress(int percent, long done, long total, String name, String fromPath, String toPath,
                    double speed);
}
