/*
 * Decodes only a still first frame; start and stop just set the flag that isRunning returns,
 * unlike the library's animating drawable.
 */
package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;

import java.io.IOException;

/**
 * Stand-in for the GIF library's GifDrawable, whose native decoder does not load on the JVM:
 * it shows the resource's first frame and keeps the running state.
 */
public class GifDrawable extends BitmapDrawable implements Animatable {
    private boolean running;
    private int value;

    public GifDrawable(Resources res, int id) throws IOException {
        super(res, BitmapFactory.decodeResource(res, id));
        if (getBitmap() == null) {
            throw new IOException("cannot decode resource " + id);
        }
    }

    /** Keeps the value it is given; it changes nothing visible. */
    public void a(int value) {
        this.value = value;
    }

    @Override
    public void start() {
        running = true;
    }

    @Override
    public void stop() {
        running = false;
    }

    @Override
    public boolean isRunning() {
        return running;
    }
}
