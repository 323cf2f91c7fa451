import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;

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
        Script file = new Script().u8(0).u8(0);
        int offset = 3 * scripts.length;
        for (int i = 0; i < scripts.length; i++) {
            file.u24(offset - 2 * i);
            offset += 5 + scripts[i].size();
        }
        for (int i = 0; i < scripts.length; i++) {
            file.i32(scripts[i].size()).u8(0).add(scripts[i].toByteArray());
        }
        file("allscripts1.bin", file.toByteArray());
    }

    static void start() {
        int ticks = GameScreen.tickCounter;
        Headless.main(new String[] {"--appclassloader", "system", "CGame"});
        waitFor(ticks + 1);
    }

    /** Waits until the game has run the given number of frames in all. */
    static void waitFor(int ticks) {
        long end = System.currentTimeMillis() + 30000L;
        while (GameScreen.tickCounter < ticks || !CGame.running) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the game stopped at frame " + GameScreen.tickCounter);
            }
            Thread.yield();
        }
    }

    static void frames(int n) {
        waitFor(GameScreen.tickCounter + n);
    }

    /** Ends the game loop and waits for its thread, so the game's state stands still. */
    static void stop() throws InterruptedException {
        CGame.running = false;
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

    /** The last frame the game showed, drawn again. */
    static int[] screen() {
        Image img = Image.createImage(GameBase.viewW, GameBase.viewH);
        GameBase.renderScene(img.getGraphics(), ScriptEngine.tileMap);
        int[] rgb = new int[GameBase.viewW * GameBase.viewH];
        img.getRGB(rgb, 0, GameBase.viewW, 0, 0, GameBase.viewW, GameBase.viewH);
        return rgb;
    }

    static int pixel(int[] screen, int x, int y) {
        return screen[y * GameBase.viewW + x] & 0xffffff;
    }

    /** Script bytes, little-endian as the interpreter reads them. */
    static final class Script extends ByteArrayOutputStream {
        Script u8(int... v) {
            for (int i = 0; i < v.length; i++) {
                write(v[i]);
            }
            return this;
        }

        Script i16(int... v) {
            for (int i = 0; i < v.length; i++) {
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
            add(s.getBytes());
            return u8(0);
        }

        Script add(byte[] b) {
            write(b, 0, b.length);
            return this;
        }
    }
}
