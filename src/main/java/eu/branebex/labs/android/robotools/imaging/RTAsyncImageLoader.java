/*
 * Wraps a Context supplied at construction in a final field; it declares no loading methods of its
 * own.
 */
package eu.branebex.labs.android.robotools.imaging;

import android.content.Context;

/**
 * Image loader bound to a context. The app only creates it; images are loaded through
 * universal-image-loader.
 */
public class RTAsyncImageLoader
{
    private final Context context;

    public RTAsyncImageLoader(Context context)
    {
        this.context = context;
    }
}
