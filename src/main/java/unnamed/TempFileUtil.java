package unnamed;

import com.example.yinleme.zhuanzhuandashi.App;

import java.io.File;

/** Paths in the app's temporary folder (cache/temp/); getTempFilePath("") is the folder itself. */
public class TempFileUtil {
    public static String getTempFilePath(String name) {
        File dir = new File(App.getInstance().getCacheDir(), "temp");
        dir.mkdirs();
        return new File(dir, name).getAbsolutePath();
    }
}
