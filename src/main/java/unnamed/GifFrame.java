package unnamed;

import javax.microedition.lcdui.Image;

/**
 * One decoded GIF frame and how long it shows, in milliseconds.
 */
final class GifFrame {
    /**
     * Plain holder: both fields stay package-visible and can be reassigned after construction.
     */
    Image image;
    int delay;

    GifFrame(Image image, int delay) {
        this.image = image;
        this.delay = delay;
    }
}
