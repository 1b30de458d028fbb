package android.support.media;

import java.io.IOException;
import java.io.InputStream;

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

    public ExifInterface(final InputStream inputStream) throws IOException
    {
        super(inputStream);
    }
}
