// Stands in for Kuix's (Kalmeo) org.kalmeo.kuix.widget.Picture, written from the app's calls.
package org.kalmeo.kuix.widget;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * A PNG from the jar (a relative name is looked for under /img/); with a frame
 * size it is a strip of animation frames. A missing image paints as a blank 16x16.
 */
public class Picture extends Widget {

    private static final Hashtable images = new Hashtable();

    Image image;
    int frameWidth, frameHeight, frameDuration;

    public Picture() {
        super("picture");
    }

    public Picture setSource(String source) {
        String path = source.startsWith("/") ? source : "/img/" + source;
        image = (Image) images.get(path);
        if (image == null) {
            try {
                image = Image.createImage(path);
                images.put(path, image);
            } catch (Exception e) {
                image = null;
            }
        }
        changed();
        return this;
    }

    public void setFrameWidth(int frameWidth) {
        this.frameWidth = frameWidth;
    }

    public void setFrameHeight(int frameHeight) {
        this.frameHeight = frameHeight;
    }

    public void setFrameDuration(int frameDuration) {
        this.frameDuration = frameDuration;
    }

    void collect(Desktop d, Vector out, Widget owner) {
        d.addPicture(this, owner, out);
    }
}
