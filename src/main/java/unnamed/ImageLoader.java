package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/** Shows a file path (decoded), a drawable resource id, a Drawable or a Bitmap in an ImageView, else the placeholder. */
public class ImageLoader {
    public static void load(Object model, ImageView view, int placeholder) {
        if (view == null) return;
        if (model instanceof Drawable) view.setImageDrawable((Drawable) model);
        else if (model instanceof Bitmap) view.setImageBitmap((Bitmap) model);
        else if (model instanceof Integer && (Integer) model != 0) view.setImageResource((Integer) model);
        else {
            Bitmap bmp = model instanceof String ? decode((String) model, 1024) : null;
            if (bmp != null) view.setImageBitmap(bmp);
            else if (placeholder != 0) view.setImageResource(placeholder);
        }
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
