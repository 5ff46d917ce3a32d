// A stand-in for the image library's transformation class (its package name is obfuscated and no
// Maven package serves it): scales a loaded image down so that it is no larger than the screen.
package j3;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;

public class ImageTransform {

    private final Context context;

    public ImageTransform(Context context) {
        this.context = context;
    }

    public Bitmap transform(Bitmap source) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int max = Math.max(dm.widthPixels, dm.heightPixels);
        int side = Math.max(source.getWidth(), source.getHeight());
        if (max <= 0 || side <= max) return source;
        float k = max / (float) side;
        return Bitmap.createScaledBitmap(source, Math.max(1, Math.round(source.getWidth() * k)),
                Math.max(1, Math.round(source.getHeight() * k)), true);
    }
}
