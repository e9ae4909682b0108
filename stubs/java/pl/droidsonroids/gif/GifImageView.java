// Stand-in for android-gif-drawable's GifImageView, written for this project from its callers:
// the served library's GIF decoder is native code built for Android and does not load under
// Robolectric. Here the image shows as a plain (first-frame) drawable.
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifImageView extends ImageView {
    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
