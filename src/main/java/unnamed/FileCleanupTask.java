package unnamed;

import java.io.File;

/**
 * Deletes what an unfinished write left in a folder: empty files. source and session name the caller
 * (the client "app" and App.appSession).
 */
public class FileCleanupTask implements Runnable {
    private final String dir;

    public FileCleanupTask(String dir, String source, String session) {
        this.dir = dir;
    }

    @Override
    public void run() {
        File[] files = new File(dir).listFiles();
        if (files == null) return;
        for (File f : files) if (f.isFile() && f.length() == 0) f.delete();
    }
}
