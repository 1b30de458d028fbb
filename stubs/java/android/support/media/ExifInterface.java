package android.support.media;

import java.io.IOException;

/**
 * Stand-in for the support library's ExifInterface (not served), which Picasso reads the
 * orientation of local image files with: the framework's ExifInterface does the work.
 */
public class ExifInterface extends android.media.ExifInterface
{
    public ExifInterface(final String filename) throws IOException
    {
        super(filename);
    }
}
