import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Iterator;


import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/** Runs CGame in MicroEmulator without a window; the game's files are written beside the test classes. */
final class Phone {

    private static final File DIR = new File("target/test-classes");

    static void file(String name, byte[] data) throws IOException {
        FileOutputStream out = new FileOutputStream(new File(DIR, name));
        out.write(data);
        out.close();
    }

    static void remove(String name) {
        new File(DIR, name).delete();
    }

    /** Writes allscripts1.bin holding the given scripts. */
    static void scripts(Script... scripts) throws IOException {
        // The file starts with two zero bytes, then three bytes per script, then each script as a
        // block.
        Script file = new Script().u8(0).u8(0);
        int offset = 3 * scripts.length;
        for (int i = 0; i < scripts.length; i++) {
            // Script i gets 3 * count plus the blocks before it, less 2 * i. For scripts of 10 and
            // 4 bytes this writes 6, then 6 + 15 - 2 = 19.
            file.u24(offset - 2 * i);
            offset += 5 + scripts[i].size();
        }
        for (int i = 0; i < scripts.length; i++) {
            // Each block is a 4-byte little-endian length, one zero byte, then the script, so it
            // takes 5 + size bytes, as counted above.
            file.i32(scripts[i].size()).u8(0).add(scripts[i].toByteArray());
        }
        file("allscripts1.bin", file.toByteArray());
    }

    /** A one-image sprite sheet /name.bin, /name0.png; a frame is {module, x, y}, drawn at its offset -x, -y. */
    static void sprite(String name, int[][] modules, int[][] frames, BufferedImage image) throws IOException {
        Script bin = new Script().u8(0, 0).i16(modules.length, frames.length).u8(1, 0).i16(0).u8(0);
        // Modules are stored column by column: byte 0 of every module, then byte 1 of every
        // module, and so on. Each row needs at least five values.
        for (int c = 0; c < 5; c++) {
            for (int m = 0; m < modules.length; m++) {
                bin.u8(modules[m][c]);
            }
        }
        // Frames are stored column by column too: x, y, the module's low byte, then its high byte.
        // So only a frame's module index may exceed 255.
        for (int c = 0; c < 4; c++) {
            for (int f = 0; f < frames.length; f++) {
                int[] fr = frames[f];
                bin.u8(c == 0 ? fr[1] : c == 1 ? fr[2] : c == 2 ? fr[0] : fr[0] >> 8);
            }
        }
        file(name + ".bin", bin.toByteArray());
        png(name + "0.png", image);
    }

    static void png(String name, BufferedImage image) throws IOException {
        ImageIO.write(image, "png", new File(DIR, name));
    }

    /** An image of cells w x h, cell i filled with colours[i], in rows of cols. */
    static BufferedImage cells(int cols, int w, int h, int... colours) {
        // Rows round up: 5 colours with cols 2 and h 8 give 3 rows, 24 pixels high. No colours
        // gives height 0, which BufferedImage rejects.
        BufferedImage img = new BufferedImage(cols * w, (colours.length + cols - 1) / cols * h, BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < colours.length; i++) {
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    // Alpha is forced opaque, so colours are given as 0xRRGGBB.
                    img.setRGB(i % cols * w + x, i / cols * h + y, 0xff000000 | colours[i]);
                }
            }
        }
        return img;
    }

    static int register(int i) throws Exception {
        // Reads the private static array by reflection. i must lie inside it.
        Field f = ScriptEngine.class.getDeclaredField("registers");
        f.setAccessible(true);
        return ((int[]) f.get(null))[i];
    }

    /** Presses a key once the game takes keys again (it ignores them shortly after a level loads). */
    static void press(int key) {
        // There is no timeout. This spins until the clock is more than a millisecond past
        // keyIgnoreUntil.
        while (System.currentTimeMillis() <= GameScreen.keyIgnoreUntil + 1) {
            Thread.yield();
        }
        CGame.canvas.keyPressed(key);
    }

    /** Starts CGame and lets its loop run a few frames; then stops the loop, so the test runs the frames itself. */
    static void start() throws InterruptedException {
        boot();
        stop();
        // The loop thread has ended; running goes back to true so the game sees itself running
        // while step drives the frames.
        CGame.running = true;
    }

    static void boot() {
        // a new VM's cell size: sprite 0 takes it before script 0 resets the world
        GameBase.cellW = GameBase.cellH = 16;
        // tickCounter is static and keeps its value across boots in one VM, so the wait counts
        // from here.
        int ticks = GameScreen.tickCounter;
        // The system class loader makes the game's static fields the same ones this class reads
        // and writes.
        Headless.main(new String[] {"--appclassloader", "system", "CGame"});
        long end = System.currentTimeMillis() + 30000L;
        // Waits for three new ticks and a running game, giving up with an AssertionError after 30
        // seconds.
        while (GameScreen.tickCounter < ticks + 3 || !CGame.running) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the game did not start");
            }
            Thread.yield();
        }
    }

    /** Ends the game loop and waits for its thread. */
    static void stop() throws InterruptedException {
        CGame.running = false;
        // The loop thread is found by its stack. Only a thread inside GameScreen.run at this
        // moment is joined, for at most 30 seconds.
        Iterator threads = Thread.getAllStackTraces().entrySet().iterator();
        while (threads.hasNext()) {
            java.util.Map.Entry e = (java.util.Map.Entry) threads.next();
            StackTraceElement[] stack = (StackTraceElement[]) e.getValue();
            for (int i = 0; i < stack.length; i++) {
                if (stack[i].getClassName().equals("GameScreen") && stack[i].getMethodName().equals("run")) {
                    ((Thread) e.getKey()).join(30000L);
                }
            }
        }
    }

    /** Runs frames as the game loop does: update, then draw. */
    static void step(int frames) {
        // A fresh off-screen image is used; step(0) updates and draws nothing.
        Image img = Image.createImage(GameBase.viewW, GameBase.viewH);
        for (int i = 0; i < frames; i++) {
            Engine.update();
            ScriptEngine.render(img.getGraphics(), false);
        }
    }

    /** The last frame the game showed, drawn again. */
    static int[] screen() {
        Image img = Image.createImage(GameBase.viewW, GameBase.viewH);
        // Redraws from the current state rather than copying a kept frame.
        GameBase.renderScene(img.getGraphics(), ScriptEngine.tileMap);
        int[] rgb = new int[GameBase.viewW * GameBase.viewH];
        img.getRGB(rgb, 0, GameBase.viewW, 0, 0, GameBase.viewW, GameBase.viewH);
        return rgb;
    }

    static int pixel(int[] screen, int x, int y) {
        // Drops alpha; x and y must lie inside the view.
        return screen[y * GameBase.viewW + x] & 0xffffff;
    }

    /** Script bytes, little-endian as the interpreter reads them. */
    static final class Script extends ByteArrayOutputStream {
        Script u8(int... v) {
            for (int i = 0; i < v.length; i++) {
                // write keeps only the low byte, so callers pass values like v >> 8 or -120 & 0xff
                // unmasked.
                write(v[i]);
            }
            return this;
        }

        Script i16(int... v) {
            for (int i = 0; i < v.length; i++) {
                // Low byte first.
                u8(v[i], v[i] >> 8);
            }
            return this;
        }

        Script u24(int v) {
            return u8(v, v >> 8, v >> 16);
        }

        Script i32(int v) {
            return u8(v, v >> 8, v >> 16, v >> 24);
        }

        Script str(String s) {
            // Uses the platform's default charset, then a zero terminator.
            add(s.getBytes());
            return u8(0);
        }

        /** Writes v as a 24-bit address at pos. */
        Script patch(int pos, int v) {
            // pos must point at three bytes already written, such as a u24(0) placeholder. Bytes
            // past size() would not reach toByteArray().
            buf[pos] = (byte) v;
            buf[pos + 1] = (byte) (v >> 8);
            buf[pos + 2] = (byte) (v >> 16);
            return this;
        }

        Script add(byte[] b) {
            write(b, 0, b.length);
            return this;
        }
    }
}
