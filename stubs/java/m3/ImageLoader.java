// A stand-in for the image library's loader (its package name is obfuscated and no Maven package
// serves it): fetches an image URL over HTTP on a worker thread and shows it in an ImageView,
// with a placeholder until then.
package m3;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import j3.ImageTransform;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class ImageLoader {

    private final OkHttpClient client = new OkHttpClient();
    private final ImageTransform transformation;

    private ImageLoader(ImageTransform transformation) {
        this.transformation = transformation;
    }

    public static class Builder {
        private ImageTransform transformation;

        public Builder(Context context) {
        }

        public Builder transformation(ImageTransform transformation) {
            this.transformation = transformation;
            return this;
        }

        public ImageLoader build() {
            return new ImageLoader(transformation);
        }
    }

    public Request add(String url) {
        return new Request(url);
    }

    public class Request {
        private final String url;
        private int placeholder;

        Request(String url) {
            this.url = url;
        }

        public Request placeholder(int resId) {
            placeholder = resId;
            return this;
        }

        /** Shows the placeholder, then the image once it is loaded; on a failure the placeholder stays. */
        public void into(final ImageView view) {
            if (placeholder != 0) view.setImageResource(placeholder);
            view.setTag(url);
            new Thread(() -> {
                Bitmap bitmap = null;
                try (Response response = client.newCall(new okhttp3.Request.Builder().url(url).build()).execute()) {
                    ResponseBody body = response.body();
                    if (response.isSuccessful() && body != null) bitmap = BitmapFactory.decodeStream(body.byteStream());
                } catch (Exception e) {
                    // the placeholder stays
                }
                if (bitmap != null && transformation != null) bitmap = transformation.transform(bitmap);
                final Bitmap loaded = bitmap;
                if (loaded != null) view.post(() -> {
                    if (url.equals(view.getTag())) view.setImageBitmap(loaded);
                });
            }).start();
        }
    }
}
