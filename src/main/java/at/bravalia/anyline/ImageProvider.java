package at.bravalia.anyline;

import at.bravalia.anyline.models.AnylineImage;

/** Provides the frames that a scan plug-in works on. */
public interface ImageProvider {

    /** The last frame in full size, or null when there is none yet. */
    AnylineImage getLastImageWithFullSize();
}
