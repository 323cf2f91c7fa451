/*
 * Checks pixels a script draws through the engine: two 16-by-16 sprite frames in red and blue, a
 * yellow outline and a green rectangle. The first test samples the screen before and after a key
 * shifts the camera. The second drives Engine directly from the test thread, so draw takes the
 * game-thread path, and paints twice.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class DrawingTest {

    /** Frames of the map sprite sit at the sprite's place in the world; a screen-anchored outline stays put when the camera moves. */
    @Test
    public void worldFramesMoveWithTheCameraAndAnchoredOnesStay() throws Exception {
        Phone.sprite("spr", new int[][] {{0, 0, 16, 16, 0}, {16, 0, 16, 16, 0}}, new int[][] {{0, 8, 8}, {1, 8, 8}},
                Phone.cells(2, 16, 16, 0xff0000, 0x0000ff));
        Phone.Script boot = new Phone.Script().u8(0x3f, 0x10).str("/spr").u8(0x33).str("*").u8(0x3f, 0x0b, 1);
        Phone.Script s = new Phone.Script();
        s.u8(0x3f, 0x3e, 0, 0).u8(0x3f, 0xe5).i32(0);
        s.u8(0x31, 0); int spawn = s.size(); s.u24(0);
        int loop = s.size();
        s.u8(0x23).i16(40 * 4, 40 * 4).u8(0x19, 0).u8(0x3f, 0x64, 6, 1, 0, 0);
        s.u8(0x13, 4); int fire = s.size(); s.u24(0);
        s.u8(0x23).i16(100 * 4, 40 * 4).u8(0x2b, 1, 1, 1, 1, 1).u8(0x05).u24(loop);
        int move = s.size();
        s.u8(0x3f, 0x3e, 8, 0).u8(0x05).u24(loop);
        int child = s.size();
        s.u8(0x3f, 0x01, 1).u8(0x12, -20 & 0xff, -20 & 0xff, 10);
        int childLoop = s.size();
        s.u8(0x20, 255, 255, 0).u8(0x21).i16(1, 64, 64, 1, 1).u8(0x11).u8(0x05).u24(childLoop);
        s.patch(spawn, child).patch(fire, move);
        Phone.scripts(boot, s);

        Phone.start();
        Phone.step(3);
        int[] screen = Phone.screen();
        // With the camera still at 0, world and screen coordinates agree.
        assertEquals(0xff0000, Phone.pixel(screen, 34, 34));
        assertEquals(0x0000ff, Phone.pixel(screen, 52, 52));
        assertEquals(0x0000ff, Phone.pixel(screen, 100, 40));
        assertEquals(0xffff00, Phone.pixel(screen, 145, 200));
        assertEquals(0x000000, Phone.pixel(screen, 156, 200));

        Phone.press(53);
        Phone.step(3);
        screen = Phone.screen();
        // With cameraX at 40, every world-placed pixel shifts 40 to the left: blue at 52 moves to
        // 12, blue at 100 moves to 60, and screen x 100 now shows background.
        assertEquals(40, GameBase.cameraX);
        assertEquals(0x0000ff, Phone.pixel(screen, 12, 52));
        assertEquals(0x0000ff, Phone.pixel(screen, 60, 40));
        assertEquals(0x000000, Phone.pixel(screen, 100, 40));
        assertEquals(0xffff00, Phone.pixel(screen, 145, 200));
    }

    /** Painting as the game thread: a frame whose drawing fails (a module names an image the sheet lacks) leaves later frames drawn. */
    @Test
    public void paintingGoesOnAfterAFrameFailsToDraw() throws Exception {
        Phone.sprite("bad", new int[][] {{0, 0, 16, 16, 1}}, new int[][] {{0, 8, 8}}, Phone.cells(1, 16, 16, 0xff0000));
        Phone.Script boot = new Phone.Script().u8(0x3f, 0x10).str("/bad").u8(0x33).str("*").u8(0x3f, 0x0b, 1);
        Phone.Script s = new Phone.Script();
        s.u8(0x3f, 0x3e, 0, 0).u8(0x3f, 0xe5).i32(0);
        int loop = s.size();
        s.u8(0x23).i16(40 * 4, 40 * 4).u8(0x13, 4); int fire = s.size(); s.u24(0);
        s.u8(0x20, 0, 255, 0).u8(0x21).i16(0, 160, 80, 1, 1).u8(0x11).u8(0x05).u24(loop);
        int bad = s.size();
        s.u8(0x19, 0).u8(0x11).u8(0x05).u24(loop);
        s.patch(fire, bad);
        Phone.scripts(boot, s);
        Phone.start();
        // Called after Phone.start, init makes the test thread the game thread and clears ready,
        // which setState(1) then sets again.
        Engine.init();
        Engine.setState(1);
        Phone.press(53);
        Engine.update();
        // This first paint covers the frame whose drawing fails; its image is thrown away.
        CGame.canvas.paint(Image.createImage(176, 220).getGraphics());
        Engine.update();
        Image img = Image.createImage(176, 220);
        CGame.canvas.paint(img.getGraphics());
        int[] rgb = new int[176 * 220];
        img.getRGB(rgb, 0, 176, 0, 0, 176, 220);
        // Green at (40, 40) shows that the later frame's rectangle was painted.
        assertEquals(0x00ff00, Phone.pixel(rgb, 40, 40));
    }
}
