/*
 * Builds a level on the phone harness and checks that loading it draws the map under the camera,
 * lets scripts read cells and shows a loading screen. level() writes the tile and overlay images,
 * a sprite and lvl.lay. The second test paints one loading frame after setting the loading state
 * by hand.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class LevelTest {

    private static final int[] TILES = {0x000000, 0xff0000, 0x00ff00, 0x0000ff};

    /** lvl.lay: 16-pixel cells, 20 x 20, start cell (3, 4), cell (c, r) = (c + r) % 4. */
    private static void level() throws Exception {
        Phone.png("lvl.png", Phone.cells(4, 16, 16, TILES));
        Phone.png("ovl.png", Phone.cells(2, 16, 16, 0xffff00, 0xff00ff));
        // Two single bytes give the cell width and height, then 16-bit values give columns, rows,
        // start column and start row, in the order GameBase.loadLayer reads them.
        Phone.Script lay = new Phone.Script().u8(16, 16).i16(20, 20, 3, 4);
        for (int r = 0; r < 20; r++) {
            for (int c = 0; c < 20; c++) {
                lay.u8((c + r) % 4);
            }
        }
        Phone.file("lvl.lay", lay.toByteArray());
        Phone.sprite("spr", new int[][] {{0, 0, 16, 16, 0}, {16, 0, 16, 16, 0}}, new int[][] {{0, 8, 8}, {1, 8, 8}},
                Phone.cells(2, 16, 16, 0xff0000, 0x0000ff));
    }

    @Test
    public void levelLoadDrawsItsMapUnderTheCameraAndScriptsReadItsCells() throws Exception {
        level();
        Phone.Script boot = new Phone.Script().u8(0x3f, 0xbb, 0).u8(0x3f, 0xbb, 2, 0, 0, 100);
        boot.u8(0x3f, 0x10).str("/spr").u8(0x33).str("lvl").u8(0x30).str("lvl").u8(0x3f, 0x00).str("ovl").u8(0x3f, 0x0b, 1);
        Phone.Script s = new Phone.Script();
        s.u8(0x3f, 0x3e, 10, 10).u8(0x3f, 0x57, 30, 31).u8(0x23).i16(200 * 4, 150 * 4);
        s.u8(0x2c, 0, 0, 0xff, 5).u8(0x15, 32).u8(0x2c, 64, 0, 0xff, 5).u8(0x15, 33).u8(0x23).i16(200 * 4, 400 * 4).u8(0x2c, 0, 0, 0xff, 5).u8(0x15, 34);
        int loop = s.size();
        s.u8(0x23).i16(200 * 4, 150 * 4).u8(0x19, 0);
        s.u8(0x23).i16(200 * 4, 180 * 4).u8(0x3f, 0x20, 1, 1, 0, 1, 1).u8(0x11).u8(0x05).u24(loop);
        Phone.scripts(boot, s);
        Phone.start();
        Phone.step(2);
        // Registers 30 and 31 receive the start cell (3, 4) written to lvl.lay.
        assertEquals(3, Phone.register(30));
        assertEquals(4, Phone.register(31));
        assertEquals(1, Phone.register(32));
        assertEquals(2, Phone.register(33));
        assertEquals(0x60, Phone.register(34));
        assertEquals(72, GameBase.cameraX);
        assertEquals(50, GameBase.cameraY);
        assertFalse(GameBase.ioBusy || GameBase.showProgressBar || GameBase.fillLoadingBackground);
        assertEquals(100, Engine.progress);
        int[] screen = Phone.screen();
        for (int y = 5; y < 100; y += 16) {
            for (int x = 5; x < 176; x += 16) {
                // Screen (x, y) is world (x + 72, y + 50). At x = y = 5 that is cell (4, 3), and
                // (4 + 3) % 4 = 3 gives blue.
                assertEquals(TILES[((x + 72) / 16 + (y + 50) / 16) % 4], Phone.pixel(screen, x, y));
            }
        }
        // The sprite's red frame and the overlay's magenta tile appear at their world positions
        // minus the camera offset.
        assertEquals(0xff0000, Phone.pixel(screen, 200 - 72, 150 - 50));
        assertEquals(0xff00ff, Phone.pixel(screen, 200 - 72, 180 - 50));
    }

    /** While a level loads, the screen shows the asked background, the animation frame for the progress and the bar. */
    @Test
    public void loadingScreenShowsBackgroundAnimationAndBar() throws Exception {
        Phone.sprite("anim", new int[][] {{0, 0, 16, 16, 0}, {16, 0, 16, 16, 0}}, new int[][] {{0, 8, 8}, {1, 8, 8}},
                Phone.cells(2, 16, 16, 0xff0000, 0x0000ff));
        Phone.Script boot = new Phone.Script().u8(0x3f, 0xbb, 0).u8(0x3f, 0xbb, 1).str("/anim").u8(0, 2, 1, 0);
        boot.u8(0x3f, 0xbb, 2, 0, 0, 100);
        // size() is read after the two bytes before the jump, so size() - 2 points back at the
        // 0x11 byte and the boot script repeats from there.
        boot.u8(0x11).u8(0x05).u24(boot.size() - 2);
        Phone.scripts(boot);
        Phone.start();
        // ioBusy, the scene sprite and progress 50 are set for this one paint and reset right
        // after it.
        GameBase.ioBusy = true;
        ScriptEngine.scene = new Sprite("/anim", true);
        Engine.progress = 50;
        Image img = Image.createImage(176, 220);
        CGame.canvas.paint(img.getGraphics());
        GameBase.ioBusy = false;
        ScriptEngine.scene = null;
        int[] rgb = new int[176 * 220];
        img.getRGB(rgb, 0, 176, 0, 0, 176, 220);
        assertEquals(0x000064, Phone.pixel(rgb, 20, 20));
        assertEquals(0x0000ff, Phone.pixel(rgb, 88, 110));
        assertEquals(0x00c800, Phone.pixel(rgb, 20, 199));
        assertEquals(0x00c800, Phone.pixel(rgb, 86, 199));
        assertEquals(0x404040, Phone.pixel(rgb, 90, 199));
    }
}
