/*
 * Runs the game on its own thread inside a full-screen canvas. The first pass of run initializes
 * the engine, picks a device entry from /id.ent, loads key layout 0 from /k.map and sizes the
 * view. Each later pass updates the engine when repaintPending is set, samples frames per second,
 * renders, and waits out the rest of frameDelay. Key and pointer events become per-slot flags in
 * the static heldKeys, pressedKeys and releasedKeys arrays: slot 30 marks any mapped input, slot
 * 31 marks pause and resume, and slot 32 is the pointer. Hiding the canvas pauses and mutes, and
 * showing it restores sound, while paint draws either the engine frame or, when GameBase.ioBusy is
 * set, a loading screen.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {

    private static Graphics graphics;
    /**
     * While the current time in milliseconds is below this value, keyPressed and keyReleased clear
     * every flag instead of mapping the key.
     */
    public static long keyIgnoreUntil = 0L;
    /**
     * Holds three key codes per slot, so slot k matches entries 3k to 3k+2. loadKeyMap fills only
     * the first 81 entries (27 slots); the rest stay 0, and mapKey never looks up code 0, so those
     * entries never match.
     */
    private static short[] keyMap;
    /**
     * Each of the three flag arrays has 33 slots: slots 0 to 29 follow keyMap, 30 is set with any
     * mapped key or pointer event, 31 signals pause (pressed) and resume (released), and 32 is the
     * pointer.
     */
    public static byte[] pressedKeys;
    public static byte[] releasedKeys;
    public static byte[] heldKeys;
    /**
     * Slot of the most recent matching key press, updated only for slots 0 to 12.
     */
    public static int lastSlot;
    public static int tickCounter = 0;
    /**
     * Target length of one loop pass in milliseconds; 100 gives about ten passes per second.
     */
    private static int frameDelay = 100;
    private Thread gameThread;
    public static boolean repaintPending = false;
    /**
     * Start of the current window of just over a second, during which run counts loop passes into
     * framesInWindow; when the window ends, that count becomes fps.
     */
    private long fpsWindowStart = 0L;
    private long frameTime = 0L;
    private long framesInWindow = 0L;
    private static int fps;
    /**
     * Running sum of the 16 values in fpsHistory, kept by subtracting the sample being overwritten
     * before adding the new one.
     */
    private int fpsSum;
    /**
     * paint counts paints into paintCount and zeroes the count once more than 999 ms have passed
     * since lastFpsTime.
     */
    private long lastFpsTime = 0L;
    private long paintTime = 0L;
    private long paintCount = 0L;
    /**
     * Key codes from the chosen /id.ent entry. Entries 0 to 4 are left, right, up, down and fire,
     * checked against or replaced by the platform's codes for game actions 2, 5, 1, 6 and 8.
     * Entries 5 and 6 receive letter groups in mapKey, and loadKeyMap resolves a key map byte t to
     * entry t-1.
     */
    private static int[] gameKeyCodes = new int[10];

    /**
     * Reads entries from /id.ent after a count byte; each entry holds a skipped value, a screen
     * width and height, ten key codes and trailing bytes, the first of which is a device profile.
     * An entry is verified when its size equals the canvas size and its first four codes are the
     * platform's left, right, up and down. The first verified entry is used; with fallback set,
     * the first entry read is used even when unverified. The method returns whether an entry was
     * verified, and a read error returns the result so far.
     */
    private boolean loadIdentity(boolean fallback) {
        int w = getWidth();
        int h = getHeight();
        boolean verified = false;
        try {
            InputStream f;
            f = Engine.openResource("/id.ent");
            int entries = f.read();
            for (int i = 0; i < entries; i++) {
                 Engine.readSigned(f);
                 int ew = Engine.readSigned(f);
                 int eh = Engine.readSigned(f);
                 // Key codes are written straight into the shared array, so each entry read
                 // replaces the previous entry's codes.
                 for (int x = 0; x < gameKeyCodes.length; x++) {
                     gameKeyCodes[x] = Engine.readSigned(f);
                 }
                 try {
                     // getGameAction throws IllegalArgumentException for a code that is not a
                     // valid key; it is caught below, so such an entry simply stays unverified.
                     if (ew == w && eh == h && getGameAction(gameKeyCodes[0]) == 2 && getGameAction(gameKeyCodes[1]) == 5 && getGameAction(gameKeyCodes[2]) == 1 && getGameAction(gameKeyCodes[3]) == 6) {
                        verified = true;
                    }
                 } catch (IllegalArgumentException e) {
                 }
                 if (verified || fallback) {
                     if (!verified) {
                         // On an unverified fallback, the movement and fire codes come from the
                         // platform's codes for LEFT, RIGHT, UP, DOWN and FIRE, while entries 5 to
                         // 9 keep the file's values.
                         gameKeyCodes[0] = getKeyCode(2);
                         gameKeyCodes[1] = getKeyCode(5);
                         gameKeyCodes[2] = getKeyCode(1);
                         gameKeyCodes[3] = getKeyCode(6);
                         gameKeyCodes[4] = getKeyCode(8);
                     }
                     // The profile byte follows the key codes, and the six bytes after it are read
                     // and discarded.
                     DeviceProfile.setProfile(f.read());
                     f.read();
                     f.read();
                     f.read();
                     f.read();
                     f.read();
                     f.read();
                     f.close();
                     return verified;
                 } else {
                     // A rejected entry's trailing bytes are skipped to reach the next entry.
                     f.skip(8);
                 }
            }
            f.close();
            return verified;
        } catch (Exception e2) {
            return verified;
        }
    }

    /**
     * Scans /k.map for the record whose leading byte equals layout; each record is that byte
     * followed by 81 key map bytes, so non-matching records are skipped whole. Returns false when
     * no record matches before end of file or when any read fails. It must run after loadIdentity,
     * because small values are resolved through gameKeyCodes.
     */
    private static boolean loadKeyMap(int layout) {
        int t = -1;
        try {
            InputStream f = Engine.openResource("/k.map");
            while (t != layout) {
                t = f.read();
                if (t == -1) {
                    return false;
                } else if (layout != t) {
                    f.skip(81);
                }
            }
            int x = 0;
            while (x < 81) {
                t = f.read();
                // values below 20 refer to the device's identified key codes
                if (t < 20 && t != 0) {
                    t = gameKeyCodes[t - 1];
                }
                keyMap[x] = (short) t;
                x++;
            }
            f.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public GameScreen() {
        // Passing false keeps key events delivered to keyPressed and keyReleased instead of
        // suppressing them.
        super(false);
        graphics = getGraphics();
        setFullScreenMode(true);
        GameScreen.keyMap = new short[90];
        GameScreen.heldKeys = new byte[33];
        GameScreen.pressedKeys = new byte[33];
        GameScreen.releasedKeys = new byte[33];
        // The thread runs this object's run method; start launches it.
        gameThread = new Thread(this);
    }

    /**
     * Exceptions from starting the thread, such as those from a second call, are ignored.
     */
    public final void start() {
        try {
            this.gameThread.start();
        }
        catch (Exception ex) {
        }
    }

    /**
     * Translates a raw key code, then flags every slot whose keyMap triple contains it. A nonzero
     * val sets held and pressed; zero clears held and sets released; slot 30 is mirrored each
     * time. Enter (13) becomes the fire code, and letter pairs in either case plus a few symbols
     * collapse onto keypad digit codes 48 to 57 or onto gameKeyCodes[5] and [6]. For example, 'E'
     * (69) becomes 49, and if keyMap[6] holds 49, slot 2 is flagged.
     */
    private static void mapKey(int key, byte val) {
        int slot = 0;

        if (key == 13) {
            key = gameKeyCodes[4];
        } else if (key >= 32 && key <= 122) {
            // Space becomes 48; codes in this range that are not listed below, such as the digits
            // 48 to 57, pass through unchanged.
            if (key == 32) {
                key = 48;
            } else if (key == 101 || key == 69 || key == 114 || key == 82) {
                key = 49;
            } else if (key == 116 || key == 84 || key == 121 || key == 89 || key == 122 || key == 90) {
                key = 50;
            } else if (key == 117 || key == 85 || key == 105 || key == 73) {
                key = 51;
            } else if (key == 100 || key == 68 || key == 102 || key == 70) {
                key = 52;
            } else if (key == 103 || key == 71 || key == 104 || key == 72) {
                key = 53;
            } else if (key == 106 || key == 74 || key == 107 || key == 75) {
                key = 54;
            } else if (key == 120 || key == 88 || key == 99 || key == 67) {
                key = 55;
            } else if (key == 118 || key == 86 || key == 98 || key == 66) {
                key = 56;
            } else if (key == 110 || key == 78 || key == 109 || key == 77) {
                key = 57;
            } else if (key == 113 || key == 81 || key == 119 || key == 87 || key == 64 || key == 47) {
                key = gameKeyCodes[5];
            } else if (key == 111 || key == 79 || key == 112 || key == 80 || key == 58 || key == 63) {
                key = gameKeyCodes[6];
            }
        }
        // Code 0 is skipped, so empty keyMap entries never produce a match.
        if (key != 0) {
            if (val != 0) {
                // A code may sit in several triples, and every matching slot is flagged, not only
                // the first.
                for (int k = 0; k < keyMap.length; k += 3) {
                    if (keyMap[k] == key || keyMap[k + 1] == key || keyMap[k + 2] == key) {
                        heldKeys[slot] = 1;
                        heldKeys[30] = 1;
                        pressedKeys[slot] = 1;
                        pressedKeys[30] = 1;
                        if (slot < 13) {
                            lastSlot = slot;
                        }
                    }
                    slot++;
                }
            } else {
                for (int k = 0; k < keyMap.length; k += 3) {
                    if (keyMap[k] == key || keyMap[k + 1] == key || keyMap[k + 2] == key) {
                        heldKeys[slot] = 0;
                        heldKeys[30] = 0;
                        releasedKeys[slot] = 1;
                        releasedKeys[30] = 1;
                    }
                    slot++;
                }
            }
        }
    }

    public final void keyPressed(int keyCode) {
        // Inside the ignore window the event is dropped, and every flag in slots 0 to 31, slot 31
        // included, is cleared.
        if (keyIgnoreUntil > System.currentTimeMillis()) {
            clearKeys(false);
        } else {
            mapKey(keyCode, (byte) 1);
        }
    }

    /**
     * Pointer events use slot 32 and the any-input slot 30 and store the position in
     * Engine.pointerX and Engine.pointerY; a drag only refreshes the position and keeps slot 32
     * held.
     */
    public final void pointerReleased(int x, int y) {
        Engine.pointerX = x;
        Engine.pointerY = y;
        releasedKeys[32] = 1;
        releasedKeys[30] = 1;
        heldKeys[32] = 0;
    }

    protected final void pointerPressed(int x, int y) {
        Engine.pointerX = x;
        Engine.pointerY = y;
        pressedKeys[32] = 1;
        pressedKeys[30] = 1;
        heldKeys[32] = 1;
    }

    protected final void pointerDragged(int x, int y) {
        Engine.pointerX = x;
        Engine.pointerY = y;
        heldKeys[32] = 1;
    }

    public final void keyReleased(int keyCode) {
        if (keyIgnoreUntil > System.currentTimeMillis()) {
            clearKeys(false);
        } else {
            mapKey(keyCode, (byte) 0);
        }
    }

    /**
     * Clears slots 0 to 31 and leaves slot 32, the pointer, alone. When skipFire is true, slot 31
     * is kept so that a pending pause or resume signal survives the clear.
     */
    public static void clearKeys(boolean skipFire) {
        for (int i = 0; i < 32; i++) {
            if (i != 31 || !skipFire) {
                heldKeys[i] = pressedKeys[i] = releasedKeys[i] = 0;
            }
        }
    }

    private static void onResume() {
        paused = false;
        clearKeys(true);
        releasedKeys[31] = 1;
        releasedKeys[30] = 1;
        // A value of -1 means pause saved nothing; it is reset afterwards so that the next pause
        // saves again.
        if (savedSoundFlag != -1) {
            CGame.soundOn = savedSoundFlag != 0;
        }
        savedSoundFlag = -1;
        if (CGame.sound != null) {
            CGame.sound.applySoundState();
        }
        // If the painting flag were left set, paint would return without drawing.
        painting = false;
        paused = false;
    }

    /**
     * Mutes the sound and signals pause on slot 31. The sound setting is saved only when none is
     * saved yet, so a second pause before a resume cannot overwrite the real setting with the
     * forced false.
     */
    public static void pause() {
        clearKeys(true);
        pressedKeys[31] = 1;
        pressedKeys[30] = 1;
        paused = true;
        if (savedSoundFlag == -1) {
            savedSoundFlag = (byte) (CGame.soundOn ? 1 : 0);
            CGame.soundOn = false;
        }
        if (CGame.sound != null) {
            CGame.sound.applySoundState();
        }
    }

    protected final void showNotify() {
        // Resets the clip on the shared graphics, which drawing narrows, before resuming.
        graphics.setClip(0, 0, getWidth(), getHeight());
        onResume();
    }

    protected final void hideNotify() {
        pause();
    }

    /**
     * Draws into the canvas's off-screen buffer through the stored graphics, then shows the result
     * with flushGraphics.
     */
    public final void render() {
        paint(graphics);
        flushGraphics();
    }

    private static boolean firstPaint = true;
    /**
     * Any exception is swallowed, so a failed paint does not stop the game loop.
     */
    public final void paint(Graphics g) {
        g.setClip(0, 0, getWidth(), getHeight());
        try {
            int width;
            int height;
            int fillSize;

            // Only the very first paint clears the screen to white.
            if (firstPaint) {
                g.setColor(255, 255, 255);
                width = getWidth();
                height = getHeight();
                g.fillRect(0, 0, width, height);
                firstPaint = false;
            }
            if (!CGame.running) {
                return;
            }

            if (!GameBase.ioBusy) {
                // Nothing is drawn before run's setup sets started, and the static painting flag
                // keeps a second call from drawing while one is in progress.
                if (!started || painting) {
                    return;
                }
                painting = true;

                try {
                    if (Engine.ready) {
                        Engine.draw(g);
                    }

                    paintTime = System.currentTimeMillis();
                    paintCount++;
                    if (paintTime - lastFpsTime > 999L) {
                        paintCount = 0;
                        lastFpsTime = System.currentTimeMillis();
                    }

                    painting = false;
                    return;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    painting = false;
                    return;
                }
            }

            // A square whose side is the larger of width and height covers the screen in either
            // orientation.
            if (GameBase.fillLoadingBackground) {
                g.setClip(0, 0, getWidth(), getHeight());
                g.setColor(GameBase.backgroundRed, GameBase.backgroundGreen, GameBase.backgroundBlue);
                if (getWidth() > getHeight()) {
                    fillSize = getWidth();
                } else {
                    fillSize = getHeight();
                }
                g.fillRect(0, 0, fillSize, fillSize);
            }
            if (GameBase.showLoadingAnimation && ScriptEngine.scene != null) {
                int first = GameBase.animFirstFrame;
                int steps = GameBase.animSteps;
                int layers = GameBase.animLayers;
                // When looping, scrollOffset advances by animLayers per paint, wraps when it
                // reaches animSteps*animLayers, and restarts from 0 whenever animFirstFrame
                // changes.
                if (GameBase.animLooping) {
                    if (lastFrameIndex != first) {
                        scrollOffset = 0;
                    }
                    lastFrameIndex = first;
                    animFrame = first + scrollOffset;
                    scrollOffset += layers;
                    if (scrollOffset >= steps * layers) {
                        scrollOffset = first;
                    }
                    if (scrollOffset < first) {
                        scrollOffset = (steps - 1) * layers;
                    }
                    if (scrollOffset == 0) {
                        scrollOffset = layers;
                    }
                } else {
                    // without looping the animation follows the loading progress
                    animFrame = first + steps * Engine.progress / 100;
                    // For example, first 5, steps 10 and progress 40 give 5 + 400/100 = 9. A
                    // result of 0, or of at least steps*layers, falls back to the first frame.
                    if (animFrame == 0) {
                        animFrame = first;
                    }
                    if (animFrame >= steps * layers) {
                        animFrame = first;
                    }
                }
                g.setClip(0, 0, getWidth(), getHeight());
                // Each layer is the next frame index drawn at the same position, so the layers
                // stack on top of each other.
                for (int layer = 0; layer < GameBase.animLayers; layer++) {
                    ScriptEngine.scene.drawFrame(g, animFrame, GameBase.animX, GameBase.animY);
                    animFrame++;
                }
            }
            // A negative Engine.progress hides the bar. The bar spans the view minus barLeft and
            // barRight and sits 2*barBottom above the view's bottom, and the fill covers progress
            // percent of the width inside the padding. For example, viewW 176, barLeft and
            // barRight 10 and barPadding 2 give barW 156 and an inner width of 152, so progress 50
            // gives fillW 76.
            if (GameBase.showProgressBar && Engine.progress >= 0) {
                width = GameBase.viewW;
                height = GameBase.viewH;
                int left = Engine.barLeft;
                int right = Engine.barRight;
                int top = height - (2 * Engine.barBottom);
                int barH = Engine.barHeight;
                int barW = width - left - right;
                int fillW = (barW - (Engine.barPadding << 1)) * Engine.progress / 100;
                g.setClip(0, 0, GameBase.viewW, GameBase.viewH);

                if (Engine.barBackground) {
                    g.setColor(0, 0, 0);
                    g.fillRect(left, top, barW, barH);
                }
                g.setColor(Engine.barBorderRed, Engine.barBorderGreen, Engine.barBorderBlue);
                // The border is drawn one pixel outside the bar on every side.
                g.drawRect(left - 1, top - 1, barW + 1, barH + 1);
                int inner = barH - (Engine.barPadding << 1);
                g.setColor(Engine.barTrackRed, Engine.barTrackGreen, Engine.barTrackBlue);
                g.fillRect(left + Engine.barPadding, Engine.barPadding + top, barW - (Engine.barPadding << 1) - 1, inner);
                g.setColor(Engine.barFillRed, Engine.barFillGreen, Engine.barFillBlue);
                g.fillRect(left + Engine.barPadding, Engine.barPadding + top, fillW - 1, inner);
            }
        } catch (Exception e_0) {
        }
    }

    /**
     * Runs setup once, then loops until CGame.running is false or anything is thrown, and finally
     * pauses and calls CGame.quit.
     */
    public final void run() {
        if (!started) {
            setFullScreenMode(true);
            clearKeys(false);
            Engine.init();
            Engine.setState(1);
            CGame.running = true;
            // A strict identity match is tried first; if none is found, the first entry is taken
            // with platform key codes.
            if (!loadIdentity(false)) {
                System.err.println("ident failed");
                loadIdentity(true);
            }
            // The key map is loaded after identity because it resolves small values through
            // gameKeyCodes.
            loadKeyMap(0);
            Engine.screenWidth = getWidth();
            Engine.screenHeight = getHeight();
            if (GameBase.viewW == 0) {
                GameBase.viewW = Engine.screenWidth;
            }
            if (GameBase.viewH == 0) {
                GameBase.viewH = Engine.screenHeight;
            }
            // The view is the screen divided by Engine.scale; for example, a 240 by 320 screen at
            // scale 2 gives 120 by 160.
            GameBase.viewW = Engine.screenWidth / Engine.scale;
            GameBase.viewH = Engine.screenHeight / Engine.scale;
            Engine.viewX = 0;
            Engine.viewY = 0;
            clearKeys(false);
            ScriptEngine.init();
            // started is set last so that paint does not draw the engine until setup has finished.
            started = true;
        }

        do {
            try {
                long tstart = System.currentTimeMillis();
                // If the game is paused while the canvas is shown again, the loop waits a second
                // and resumes by calling showNotify itself.
                if (paused && CGame.canvas.isShown()) {
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException ex) {}
                    showNotify();
                }
                // The engine is advanced only when repaintPending is set, while rendering happens
                // on every pass.
                if (repaintPending) {
                    Engine.update();
                }

                frameTime = System.currentTimeMillis();
                framesInWindow++;
                if (frameTime - fpsWindowStart > 999L) {
                    fps = (int)framesInWindow;
                    framesInWindow = 0L;
                    fpsWindowStart = System.currentTimeMillis();
                }

                // The mask makes historyIndex cycle from 0 to 15, and subtracting the overwritten
                // sample keeps fpsSum equal to the sum of the 16 stored values.
                historyIndex++;
                historyIndex &= 0xF;
                fpsSum -= fpsHistory[historyIndex];
                fpsSum += fps;
                fpsHistory[historyIndex] = fps;

                render();

                lastUpdateTime = System.currentTimeMillis();
                // Waits out the rest of frameDelay, at least 5 ms: a 70 ms pass waits 30 ms, and a
                // 98 ms pass waits 5 ms. The wait yields in a loop instead of sleeping.
                long dt = frameDelay - (lastUpdateTime - tstart);
                if (dt <= 5L) {
                    dt = 5L;
                }
                long nextWake = System.currentTimeMillis() + dt;
                do {
                    Thread.yield();
                } while (System.currentTimeMillis() <= nextWake);
            } catch (Throwable tt) {
                tt.printStackTrace();
                break;
            }
        } while (CGame.running);
        pause();
        CGame.quit();
    }

    /**
     * Ring of the last 16 fps samples, indexed by historyIndex.
     */
    private int[] fpsHistory = new int[16];
    private int historyIndex;
    private static int animFrame = 0;
    private static int lastFrameIndex = 0;
    private static int scrollOffset = 0;
    private boolean started = false;
    /**
     * Sound setting saved by pause: 1 means on, 0 means off, and -1 means nothing is saved.
     */
    private static byte savedSoundFlag = -1;
    private static boolean painting = false;
    private static boolean paused = false;
    private static long lastUpdateTime = 0;

    /**
     * When the media device becomes unavailable, a pause followed by a resume 100 ms later
     * reapplies the sound state, and slot 31 receives both a press and a release.
     */
    public final void playerUpdate(Player player, String s, Object obj) {
        if (s.equals("deviceUnavailable")) {
            try {
                pause();
                Thread.sleep(100L);
                onResume();
            } catch (InterruptedException ex) {
            }
        }
    }
}
