package storage;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Storage volumes besides the primary external storage.
 */
public class StorageUtils {

    /**
     * Mounted volumes other than the primary external storage: the folders under /storage (leaving
     * out "emulated" and "self", which lead back to the primary one) and the paths listed in the
     * SECONDARY_STORAGE environment variable. Only readable folders are returned, each once.
     */
    public static List<String> getExtraStoragePaths() {
        List<String> paths = new ArrayList<>();
        String primary = Environment.getExternalStorageDirectory().getAbsolutePath();
        File[] volumes = new File("/storage").listFiles();
        if (volumes != null) {
            for (File volume : volumes) {
                String name = volume.getName();
                if (name.equals("emulated") || name.equals("self")) {
                    continue;
                }
                addPath(paths, volume.getAbsolutePath(), primary);
            }
        }
        String secondary = System.getenv("SECONDARY_STORAGE");
        if (secondary != null) {
            for (String path : secondary.split(File.pathSeparator)) {
                addPath(paths, path, primary);
            }
        }
        return paths;
    }

    private static void addPath(List<String> paths, String path, String primary) {
        if (path.length() == 0 || path.equals(primary) || paths.contains(path)) {
            return;
        }
        File dir = new File(path);
        if (dir.isDirectory() && dir.canRead()) {
            paths.add(path);
        }
    }
}
