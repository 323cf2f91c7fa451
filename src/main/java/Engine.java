/*
 * Holds the program's shared static state (screen, view, pointer, loading progress, animation
 * table, ready flag and loading-bar style) plus little-endian stream readers that
 * GameBase.loadLayer uses. init must run on the game thread, because draw compares the calling
 * thread with the one init recorded. update runs one script frame and then, in camera modes 1 and
 * 5, eases the camera toward lastX and lastY.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class Engine {

    public static int screenWidth;
    public static int screenHeight;
    public static int scale = 1;
    public static int viewX;
    public static int viewY;
    public static int pointerX;
    public static int pointerY;
    /**
     * Reset to -1 by init; LevelTest expects 100 once a level has loaded.
     */
    public static int progress = -1;
    public static int groupMask = -1;
    public static Animation[] animations;
    public static boolean ready;
    private static Thread gameThread;

    public static int barLeft = 10;
    public static int barRight = 10;
    public static int barBottom = 12;
    public static int barHeight = 8;
    public static int barPadding = 1;
    public static boolean barBackground = true;
    /**
     * Colour components from 0 to 255 for the bar's border, track and fill.
     */
    public static int barBorderRed = 255;
    public static int barBorderGreen = 255;
    public static int barBorderBlue = 255;
    public static int barTrackRed = 64;
    public static int barTrackGreen = 64;
    public static int barTrackBlue = 64;
    public static int barFillRed = 0;
    public static int barFillGreen = 200;
    public static int barFillBlue = 0;

    public static InputStream openResource(String name) {
        return Engine.class.getResourceAsStream(name);
    }

    /**
     * Low byte first, so 0x34 then 0x12 gives 0x1234. Only the second read is checked, which still
     * rejects an empty stream because both reads then return -1.
     */
    public static int readUnsigned(InputStream in) throws IOException {
        int lo = in.read();
        int hi = in.read();
        if (hi < 0) {
            throw new IOException();
        }
        return lo | hi << 8;
    }

    public static int readSigned(InputStream in) throws IOException {
        // The short cast keeps the low 16 bits as two's complement, so 0xFFFF becomes -1.
        return (short) readUnsigned(in);
    }

    public static void readBytes(InputStream in, byte[] buf, int off, int len) throws IOException {
        // read may return fewer bytes than asked, so this loops until len bytes arrive and throws
        // if the stream ends first.
        while (len > 0) {
            int n = in.read(buf, off, len);
            if (n < 0) {
                throw new IOException();
            }
            off += n;
            len -= n;
        }
    }

    public static void releaseAnimations() {
        if (animations != null) {
            for (int i = 0; i < animations.length; i++) {
                animations[i] = null;
            }
        }
    }

    public static void init() {
        // draw later compares the calling thread with this one to pick its rendering path.
        gameThread = Thread.currentThread();
        ready = false;
        progress = -1;
        pointerX = 0;
        pointerY = 0;
        animations = null;
        GameBase.ioBusy = false;
        GameBase.busy = false;
        GameBase.showProgressBar = false;
        GameBase.showLoadingAnimation = false;
        GameBase.fillLoadingBackground = false;
    }

    public static void setState(int state) {
        ready = state == 1;
    }

    public static void update() {
        ScriptEngine.runFrame();
        if (GameBase.cameraMode == 1 || GameBase.cameraMode == 5) {
            // originX is half the view shifted left by 7, so (lastX - originX) >> 7 is the camera
            // position that centres lastX. Its gap from cameraX becomes this frame's velocity.
            GameBase.velX = step(((GameBase.lastX - GameBase.originX) >> 7) - GameBase.cameraX, GameBase.slackX);
            GameBase.velY = step(((GameBase.lastY - GameBase.originY) >> 7) - GameBase.cameraY, GameBase.slackY);
            GameBase.cameraX += GameBase.velX;
            GameBase.cameraY += GameBase.velY;
        }
    }

    private static int step(int d, int slack) {
        if (d > slack || d < -slack) {
            // Moves a quarter of the gap once it exceeds slack: a gap of 100 with slack 8 gives
            // 25, and 10 gives 2. A gap of 3 with slack 2 truncates to 0 and returns 3, so small
            // remaining gaps close at once.
            int s = d / 4;
            return s != 0 ? s : d;
        }
        return 0;
    }

    public static void draw(Graphics g) {
        // the emulator's flushGraphics paints the canvas again: show the same frame there
        if (Thread.currentThread() != gameThread) {
            GameBase.renderScene(g, ScriptEngine.tileMap);
        } else {
            ScriptEngine.render(g, false);
        }
    }
}
