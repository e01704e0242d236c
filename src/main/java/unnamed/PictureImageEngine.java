package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.ImageView;

import com.luck.picture.lib.engine.ImageEngine;

import java.io.InputStream;

/** PictureSelector's image engine without Glide: decodes a file path or a content:// Uri into the view. */
public class PictureImageEngine implements ImageEngine {
    private static final PictureImageEngine INSTANCE = new PictureImageEngine();

    public static PictureImageEngine getInstance() { return INSTANCE; }

    @Override
    public void loadImage(Context context, String url, ImageView imageView) { show(context, url, imageView, 1080); }

    @Override
    public void loadImage(Context context, ImageView imageView, String url, int maxWidth, int maxHeight) {
        // When both requested bounds are 0 the cap falls back to 1080; for 800 by 1200 it is 1200.
        show(context, url, imageView, Math.max(maxWidth, maxHeight) > 0 ? Math.max(maxWidth, maxHeight) : 1080);
    }

    @Override
    public void loadAlbumCover(Context context, String url, ImageView imageView) { show(context, url, imageView, 256); }

    @Override
    public void loadGridImage(Context context, String url, ImageView imageView) { show(context, url, imageView, 256); }

    @Override
    public void pauseRequests(Context context) {}

    @Override
    public void resumeRequests(Context context) {}

    private static void show(Context context, String url, ImageView view, int max) {
        if (url == null || !url.startsWith("content://")) {
            ImageLoader.load(url, view, 0);
            return;
        }
        try (InputStream in = context.getContentResolver().openInputStream(Uri.parse(url))) {
            Bitmap bmp = BitmapFactory.decodeStream(in);
            // The whole image is decoded before scaling; for 4000 by 3000 with max 256, s is
            // 0.064, giving 256 by 192.
            if (bmp != null && Math.max(bmp.getWidth(), bmp.getHeight()) > max) {
                float s = (float) max / Math.max(bmp.getWidth(), bmp.getHeight());
                bmp = Bitmap.createScaledBitmap(bmp, Math.round(bmp.getWidth() * s), Math.round(bmp.getHeight() * s), true);
            }
            // A Uri that cannot be opened or decoded leaves the view as it was.
            if (bmp != null) view.setImageBitmap(bmp);
        } catch (Exception ignored) {
        }
    }
}
