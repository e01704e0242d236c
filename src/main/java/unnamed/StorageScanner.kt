package unnamed

import android.os.Environment
import android.os.Handler
import java.io.File
import java.util.Locale
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * The deep pass of FindVideoActivity: walks the shared storage on TaskExecutor, queues every file whose
 * ending the tool [type] takes (FileTypeManager.getEndName; videos for the video tools), then sends
 * message 5 to [handler].
 */
object StorageScanner {
    fun startScan(handler: Handler, out: ConcurrentLinkedQueue<File>, type: String) {
        val endings = "/" + FileTypeManager.getInstance().getEndName(type) + "/"
        TaskExecutor.getInstance().execute {
            walk(Environment.getExternalStorageDirectory(), endings, out)
            handler.sendEmptyMessage(5)
        }
    }

    private fun walk(dir: File, endings: String, out: ConcurrentLinkedQueue<File>) {
        for (file in dir.listFiles() ?: return) {
            if (file.isDirectory) {
                if (!file.name.startsWith(".")) walk(file, endings, out)
            } else if (endings.contains("/" + FileUtils.getFileType(file.name).uppercase(Locale.ROOT) + "/") && !out.contains(file)) {
                out.add(file)
            }
        }
    }
}
