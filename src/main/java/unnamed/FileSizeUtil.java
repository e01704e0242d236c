package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/** File length, copy and rename. */
public class FileSizeUtil {
    /** The length in bytes; 0 for a missing file or null. */
    public static long getFileSize(String path) {
        return path == null ? 0 : new File(path).length();
    }

    public static boolean copyFile(String src, String dst) {
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Renames the file in its own folder to newName. */
    public static boolean rename(String oldPath, String newName) {
        File f = new File(oldPath);
        return f.renameTo(new File(f.getParentFile(), newName));
    }
}
