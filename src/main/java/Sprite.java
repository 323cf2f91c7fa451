/*
 * Loads a sprite from <path>.bin and its images <path>0.png, <path>1.png and so on, then draws
 * single frames. The .bin holds a module table of five-byte records (source x, source y, width,
 * height, image index), a frame table of four-byte records (x and y offsets, module index and flag
 * bits), a group id per image and optional animation ids. loadImages keeps only images whose group
 * bit is set in Engine.groupMask. drawFrame clips the chosen module to the view and draws it,
 * mirrored or rotated when the frame's flags call for it.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {

    /**
     * Group id of each image; 65535 marks an image that is always loaded.
     */
    private int[] imageGroups;
    /**
     * Holds moduleCount records of 5 bytes each: source x, source y, width, height and image
     * index.
     */
    private byte[] modules;
    /**
     * Holds frameCount records of 4 bytes each: x offset, y offset, then a 12-bit module index
     * whose last byte also carries transform bits 4 and 5 and sign bits 6 and 7.
     */
    private byte[] frames;
    private int moduleCount;
    private int frameCount;
    private Image[] images;
    private String path;
    private int imageCount;

    /**
     * Reads the header: two skipped bytes, the module and frame counts, an image count byte, one
     * skipped byte, a group id per image, then an animation count in the low 7 bits of one byte
     * followed by that many ids. Returns false on any read error, in which case the constructor
     * does not allocate images. Unless keepAnimations is set, Engine's animations are released and
     * rebuilt, one per id, against this sprite.
     */
    private boolean load(String s, boolean keepAnimations) {
        int[] animIds = null;
        int counter = 0;
        try {
            this.path = s;
            InputStream stream = Engine.openResource(s + ".bin");
            stream.read();
            stream.read();
            moduleCount = Engine.readUnsigned(stream);
            frameCount = Engine.readUnsigned(stream);
            imageCount = stream.read();
            imageGroups = new int[imageCount];
            stream.read();
            int i = 0;
            while (i < imageCount) {
                imageGroups[i] = Engine.readUnsigned(stream);
                i++;
            }
            int animCount;
            if ((animCount = stream.read() & 127) != 0) {
                animIds = new int[animCount];
                i = 0;
                while (i < animCount) {
                    animIds[i] = Engine.readUnsigned(stream);
                    i++;
                }
            }
            this.modules = new byte[moduleCount * 5];
            this.frames = new byte[frameCount << 2];
            i = frameCount;
            if (moduleCount > i) {
                i = moduleCount;
            }
            // One buffer, sized to the larger of the two counts, serves both tables.
            byte[] buf = new byte[i];
            // records are stored column by column: 5 bytes per module, 4 bytes per frame
            while (counter < 5) {
                Engine.readBytes(stream, buf, 0, moduleCount);
                int j = 0;
                while (j < moduleCount) {
                    // Byte c of module j lands at j*5+c; for example, the width column (c=2) for
                    // module 4 goes to index 22.
                    this.modules[(j * 5) + counter] = buf[j];
                    j++;
                }
                counter++;
            }
            counter = 0;
            while (counter < 4) {
                Engine.readBytes(stream, buf, 0, frameCount);
                int j = 0;
                while (j < frameCount) {
                    this.frames[(j << 2) + counter] = buf[j];
                    j++;
                }
                counter++;
            }
            stream.close();

            // An animCount of 0 builds an empty array, and animIds is read only when the count is
            // nonzero.
            if (!keepAnimations) {
                Engine.releaseAnimations();
                Engine.animations = null;
                Engine.animations = new Animation[animCount];
                counter = 0;
                while (counter < animCount) {
                    Engine.animations[counter] = new Animation(this, animIds[counter]);
                    counter++;
                }
            }
            return true;
        }
        catch (Exception err) {
            return false;
        }
    }

    /**
     * Images are allocated and loaded only when the .bin was parsed.
     */
    public Sprite(String dpath, boolean keepAnimations) {
        if (load(dpath, keepAnimations)) {
            this.images = new Image[imageCount];
            loadImages();
        }
    }

    /**
     * The first pass drops images whose group is now disabled and counts enabled images that are
     * still missing; the second pass loads them. If GameBase.ioBusy was clear, this call owns the
     * loading screen: progress runs from 0 to below 100, and the loading flags are cleared at the
     * end. Otherwise progress is squeezed into 20 to 39, so with 5 images, image 2 reports 40 in
     * the first case or 28 in the second. Progress is shown only when some image is missing.
     */
    public final void loadImages() {
        int count = 0;
        int i = 0;
        int j;
        // group 65535 is always kept loaded
        while (i < imageCount) {
            j = imageGroups[i];
            if ((Engine.groupMask & (1 << j)) != 0 || j == 65535) {
                if (images[i] == null) {
                    count++;
                }
            }
            else {
                images[i] = null;
            }
            i++;
        }
        boolean startedLoading = false;
        if (!GameBase.ioBusy) {
            GameBase.ioBusy = true;
            startedLoading = true;
        }
        i = 0;
        while (i < imageCount) {
            j = imageGroups[i];
            if ((Engine.groupMask & (1 << j)) != 0 || j == 65535) {
                String name = path + i + ".png";
                int part;
                if (startedLoading) {
                    part = (i * 100) / imageCount;
                } else {
                    part = 20 + ((i * 20) / imageCount);
                }
                if (count != 0) {
                    ScriptEngine.showProgress(part);
                }
                if (images[i] == null) {
                    images[i] = GameBase.loadImage(name, null);
                }
            }
            i++;
        }
        if (startedLoading) {
            GameBase.ioBusy = false;
            GameBase.showProgressBar = false;
            GameBase.showLoadingAnimation = false;
        }
    }

    // the module index is kept in the low 12 bits of bytes 2 and 3 of a frame record
    private int moduleOffset(int i) {
        // The index is scaled by 5 to a byte offset in modules; for example, bytes 0x0A and 0x30
        // give (0x0A | 0x3000) & 0xFFF = 10, which is offset 50. The high bits of byte 3 are
        // flags.
        i <<= 2;
        int v = ((frames[i + 2] & 255) | (frames[i + 3] << 8)) & 4095;
        return v * 5;
    }

    /**
     * Byte 0 is the magnitude, and bit 6 of byte 3 extends it to a negative value; the result is
     * then negated. For example, byte 0xF0 with bit 6 set is -16 and is returned as 16; without
     * the bit it is 240 and is returned as -240.
     */
    public final int getOffsetX(int frame) {
        int ofs = frame << 2;
        int x = frames[ofs] & 255;
        if ((frames[ofs + 3] & 64) != 0) {
            x |= -256;
        }

        return -x;
    }

    /**
     * Works like getOffsetX but uses byte 1 and bit 7 of byte 3.
     */
    public final int getOffsetY(int frame) {
        int ofs = frame << 2;
        int y = frames[ofs + 1] & 255;
        if ((frames[ofs + 3] & 128) != 0) {
            y |= -256;
        }

        return -y;
    }

    /**
     * Width and height are bytes 2 and 3 of the frame's module.
     */
    public final int getFrameWidth(int frame) {
        int offset = moduleOffset(frame);
        return modules[offset + 2] & 255;
    }

    public final int getFrameHeight(int frame) {
        int offset = moduleOffset(frame);
        return modules[offset + 3] & 255;
    }

    /**
     * Draws frame i, with its offset applied, at x, y, clipped to the view from 0,0 to viewW,
     * viewH. Out-of-range frames, zero-width modules, fully off-view results and unloaded images
     * draw nothing. For example, x -5 with width 20 leaves a 15-pixel clip starting at 0.
     */
    public final void drawFrame(Graphics g, int i, int x, int y) {
        if (i < 0 || i >= frameCount) {
            return;
        }

        int clipWidth = GameBase.viewW;
        int clipHeight = GameBase.viewH;
        int offset = moduleOffset(i);
        int w = modules[offset + 2] & 255;
        int h = modules[offset + 3] & 255;
        // Bits 4 and 5 of byte 3 select the transform.
        int flags = frames[(i << 2) + 3] >> 4 & 3;

        if (w <= 0) {
            return;
        }

        int dw = w;
        int dh = h;

        int frx = getOffsetX(i);
        int fry = getOffsetY(i);

        int img_index = modules[offset + 4] & 255;
        x += frx;
        y += fry;
        int sx = x;
        int sy = y;
        if (x < 0) {
            w += x;
            sx = 0;
        }
        if (y < 0) {
            h += y;
            sy = 0;
        }
        if (sy + h > clipHeight) {
            h = clipHeight - sy;
        }
        if (sx + w > clipWidth) {
            w = clipWidth - sx;
        }
        if (w <= 0 || h <= 0) {
            return;
        }

        // The clip set here stays on g after the call.
        g.setClip(sx, sy, w, h);
        if (images[img_index] == null) {
            return;
        }
        int srcX = modules[offset] & 0xff;
        int srcY = modules[offset + 1] & 0xff;

        // Without a transform, the whole image is placed so that the module's source corner lands
        // at x, y, and the clip leaves only the module visible.
        if (flags == 0) {
            g.drawImage(images[img_index], x - srcX, y - srcY, 0);
        }
        else {
            // File values map to MIDP transform constants: 1 becomes TRANS_MIRROR (2), 2 becomes
            // TRANS_MIRROR_ROT180 (1), and 3 stays TRANS_ROT180. drawRegion takes the full module
            // size, and the clip trims it.
            switch (flags) {
                case 1:
                    flags = 2;
                    break;
                case 2:
                    flags = 1;
                    break;
                case 3:
                    flags = 3;
                    break;
                default:
                    break;
            }
            g.drawRegion(images[img_index], srcX, srcY, dw, dh, flags, x, y, 0);
        }
    }
}
