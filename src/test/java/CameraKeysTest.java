/*
 * Runs a boot script and a main script on the phone harness and checks keys, the pointer and the
 * following camera across frames. game() writes bytes with Phone.Script, keeps the offset of each
 * 24-bit placeholder from size(), and later patches it with the offset of the code it should
 * reach. The tests then press keys, step frames and read pixels, key arrays and script registers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CameraKeysTest {

    private static void game() throws Exception {
        Phone.Script boot = new Phone.Script().u8(0x33).str("*").u8(0x3f, 0x0b, 1);
        Phone.Script s = new Phone.Script();
        s.u8(0x3f, 0x1e, 1).u8(0x3f, 0xe5).i32(0).u8(0x23).i16(88 * 4, 110 * 4);
        int loop = s.size();
        // Each u24(0) is a placeholder whose offset is kept so patch can write the jump target
        // once that code's offset is known.
        s.u8(0x2f, 1); int right = s.size(); s.u24(0);
        s.u8(0x05); int draw = s.size(); s.u24(0);
        s.patch(right, s.size()).u8(0x09, 64, 0);
        s.patch(draw, s.size()).u8(0x3f, 0x0f).u8(0x20, 255, 0, 0).u8(0x21).i16(0, 64, 64, 1, 1).u8(0x3f, 0x5f, 10, 11);
        s.u8(0x13, 4); int fire = s.size(); s.u24(0);
        s.u8(0x2e, 4); int released = s.size(); s.u24(0);
        s.u8(0x13, 32); int pointer = s.size(); s.u24(0);
        int end = s.size();
        s.u8(0x11).u8(0x05).u24(loop);
        s.patch(fire, s.size()).u8(0x3f, 0x54, 12).u8(0x23).i16(1590 * 4, 110 * 4).u8(0x05).u24(end);
        s.patch(released, s.size()).u8(0x00, 13, 1).u8(0x05).u24(end);
        s.patch(pointer, s.size()).u8(0x3f, 0x2d, 14, 15).u8(0x34).u8(0x05).u24(end);
        Phone.scripts(boot, s);
        Phone.start();
    }

    /** The arrow key moves the sprite right and the camera follows it until it is back in the middle. */
    @Test
    public void cameraFollowsTheSpriteMovedByTheArrowKey() throws Exception {
        game();
        Phone.step(2);
        assertEquals(0, GameBase.cameraX);
        Phone.press(-4);
        // Steps until the camera first moves, capped at 100 frames so that a camera that never
        // moves fails the assert instead of hanging.
        for (int i = 0; i < 100 && GameBase.cameraX == 0; i++) {
            Phone.step(1);
        }
        CGame.canvas.keyReleased(-4);
        Phone.step(30);
        assertTrue(GameBase.cameraX > 0);
        assertEquals(0, GameBase.cameraY);
        // The red rectangle is still at the centre (88, 110) of the 176 by 220 screen after the
        // camera has moved.
        assertEquals(0xff0000, Phone.pixel(Phone.screen(), 88, 110));
        assertEquals(176, Phone.register(10));
        assertEquals(220, Phone.register(11));
    }

    /** Key edges last one frame unless taken, 0x34 clears held keys, the pointer gives its cell, and the camera stays in the map. */
    @Test
    public void keySlotsPointerAndTheMapEdge() throws Exception {
        game();
        Phone.press(48);
        Phone.step(2);
        // After two frames, the press edge in slot 7 is cleared while the held flag stays set.
        assertEquals(0, GameScreen.pressedKeys[7]);
        assertEquals(1, GameScreen.heldKeys[7]);
        CGame.canvas.pointerPressed(100, 120);
        Phone.step(2);
        assertEquals(0, GameScreen.heldKeys[7]);
        Phone.press(53);
        // Capped at 200 frames while walking toward the map's right edge.
        for (int i = 0; i < 200 && GameBase.cameraX < 1416; i++) {
            Phone.step(1);
        }
        CGame.canvas.keyReleased(53);
        Phone.step(10);
        assertEquals(100 * 4, Phone.register(14));
        assertEquals(120 * 4, Phone.register(15));
        assertEquals(4, Phone.register(12));
        assertEquals(1, Phone.register(13));
        assertTrue(GameBase.cameraX >= 1416 && GameBase.cameraX <= 1424);
        assertEquals(0xff0000, Phone.pixel(Phone.screen(), 1590 - GameBase.cameraX, 110));
    }
}
