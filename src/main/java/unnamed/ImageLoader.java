package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Shows a file path (decoded), an http(s) URL (fetched off the UI thread, the placeholder until then), a drawable
 * resource id, a Drawable or a Bitmap in an ImageView, else the placeholder.
 */
public class ImageLoader {
    public static void load(Object model, ImageView view, int placeholder) {
        if (view == null) return;
        if (model instanceof Drawable) view.setImageDrawable((Drawable) model);
        else if (model instanceof Bitmap) view.setImageBitmap((Bitmap) model);
        else if (model instanceof Integer && (Integer) model != 0) view.setImageResource((Integer) model);
        else if (model instanceof String && ((String) model).matches("(?i)https?://.*")) {
            if (placeholder != 0) view.setImageResource(placeholder);
            TaskExecutor.getInstance().execute(() -> fetch((String) model, view));
        } else {
            Bitmap bmp = model instanceof String ? decode((String) model, 1024) : null;
            if (bmp != null) view.setImageBitmap(bmp);
            else if (placeholder != 0) view.setImageResource(placeholder);
        }
    }

    private static void fetch(String url, ImageView view) {
        Bitmap bmp = null;
        try (Response response = ApiClient.http().newCall(new Request.Builder().url(url).build()).execute()) {
            if (response.isSuccessful()) {
                File tmp = File.createTempFile("image", null);
                Files.write(tmp.toPath(), response.body().bytes());
                bmp = decode(tmp.getPath(), 1024);
                tmp.delete();
            }
        } catch (IOException ignored) {
            // the placeholder stays
        }
        Bitmap shown = bmp;
        if (shown != null) new Handler(Looper.getMainLooper()).post(() -> view.setImageBitmap(shown));
    }

    /** Decodes an image file scaled down to at most max px a side; null if it is not an image. */
    static Bitmap decode(String path, int max) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, o);
        if (o.outWidth <= 0 || o.outHeight <= 0) return null;
        o.inSampleSize = 1;
        while (Math.max(o.outWidth, o.outHeight) / o.inSampleSize > max) o.inSampleSize *= 2;
        o.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, o);
    }
}
