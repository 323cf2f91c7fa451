/*
 * Checks scripted sprites: a child spawned by sprite 0, calls into its code, overlap scans,
 * drawing order and the scan's scaling by cell height. Each test assembles a single script with
 * Phone.Script and patches its 24-bit address slots once their targets are known. It then writes
 * the script, starts the game, runs a fixed number of frames with Phone.step and checks registers
 * or screen pixels.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SpritesTest {

    /** Sprite 0 spawns a child, calls into it, reads its locals, finds it by overlap, and sees it end. */
    @Test
    public void spawnedSpriteRunsItsOwnCodeAndAnswersCallsLocalsAndOverlap() throws Exception {
        Phone.Script s = new Phone.Script();
        s.u8(0x3f, 0x3e, 0, 0).u8(0x23).i16(40 * 4, 110 * 4);
        // This slot gets the child's start offset from the patch call below, since that code is
        // appended later.
        s.u8(0x35); int spawn = s.size(); s.u24(0);
        s.u8(0x3f, 0x24, 20);
        s.u8(0x20, 255, 0, 0).u8(0x21).i16(0, 160, 80, 1, 1);
        s.u8(0x11);
        // Filled with the offset of routine, the code placed after the child's loop.
        s.u8(0xbf, 0x01, 0x55, 20); int call = s.size(); s.u24(0);
        s.u8(0x40, 21, 128);
        s.u8(0x3f, 0x9c, -120 & 0xff, 120, -120 & 0xff, 120).u8(0x15, 22).u8(0x3f, 0x24, 23);
        // Sprite 0 stays in this block from here on, as it ends by jumping back to idle, so it
        // never runs into the child's code below.
        int idle = s.size();
        s.u8(0x11).u8(0x3f, 0x9c, -120 & 0xff, 120, -120 & 0xff, 120).u8(0x15, 24).u8(0x05).u24(idle);
        // The spawned sprite starts here; its loop reaches the 0x32 after it only when its jump
        // back to loop is not taken.
        int child = s.size();
        s.u8(0x00, 60, 7).u8(0x23).i16(60 * 4, 110 * 4);
        int loop = s.size();
        s.u8(0x20, 0, 255, 0).u8(0x21).i16(0, 160, 80, 1, 1).u8(0x11);
        s.u8(0x0b, 61).u8(0x06, 61, 6).u8(0x01, 1, 5).u8(0x05).u24(loop).u8(0x32);
        int routine = s.size();
        s.u8(0x0a, 60, 5).u8(0x0f);
        s.patch(spawn, child).patch(call, routine);
        Phone.scripts(s);
        Phone.start();
        // Twelve frames, matching the value register 21 is expected to hold.
        Phone.step(12);
        assertEquals(12, Phone.register(21));
        assertEquals(1, Phone.register(22));
        // Register 23 must end up equal to register 20, which was filled before the spawned sprite
        // ran.
        assertEquals(Phone.register(20), Phone.register(23));
        // The scan repeated in the idle block finds nothing once the child has ended.
        assertEquals(0, Phone.register(24));
    }

    /** The y position orders the drawing: the child spawned later but higher up goes under sprite 0; 0x56 lifts it. */
    @Test
    public void drawingFollowsPriorityAndY() throws Exception {
        Phone.Script s = new Phone.Script();
        s.u8(0x3f, 0x3e, 0, 0).u8(0x23).i16(40 * 4, 110 * 4);
        s.u8(0x31, 0); int spawn = s.size(); s.u24(0);
        int loop = s.size();
        s.u8(0x20, 255, 0, 0).u8(0x21).i16(0, 160, 80, 1, 1).u8(0x11).u8(0x05).u24(loop);
        int child = s.size();
        // The child sits at 105 * 4 against sprite 0's 110 * 4, so it is higher up and drawn
        // first, leaving sprite 0's red on top at (50, 110).
        s.u8(0x23).i16(60 * 4, 105 * 4);
        int childLoop = s.size();
        s.u8(0x20, 0, 255, 0).u8(0x21).i16(0, 160, 80, 1, 1).u8(0x11);
        // A key press takes this slot to lifted, which is only reached from here.
        s.u8(0x13, 4); int lift = s.size(); s.u24(0);
        s.u8(0x05).u24(childLoop);
        int lifted = s.size();
        s.u8(0x3f, 0x56, 1).u8(0x3f, 0x49, 1).u8(0x05).u24(childLoop);
        s.patch(spawn, child).patch(lift, lifted);
        Phone.scripts(s);
        Phone.start();
        Phone.step(3);
        assertEquals(0xff0000, Phone.pixel(Phone.screen(), 50, 110));
        Phone.press(53);
        Phone.step(3);
        // After the key, the child's green wins over sprite 0's red at the same pixel.
        assertEquals(0x00ff00, Phone.pixel(Phone.screen(), 50, 110));
    }

    /** With cells 32 x 8 pixels, the scan's vertical reach is scaled by the cell height: 10 pixels misses, 15 reaches. */
    @Test
    public void overlapScanScalesItsHeightByTheCellHeight() throws Exception {
        // Cell size 32 by 8, matching cellH checked below, followed by 400 zero bytes, as many as
        // 10 times 40.
        Phone.Script lay = new Phone.Script().u8(32, 8).i16(10, 40, 0, 0);
        for (int i = 0; i < 400; i++) {
            lay.u8(0);
        }
        Phone.file("wide.lay", lay.toByteArray());
        // The layout is loaded by this script, the first of the two scripts passed to
        // Phone.scripts.
        Phone.Script boot = new Phone.Script().u8(0x33).str("wide").u8(0x30).str("wide").u8(0x3f, 0x0b, 1);
        Phone.Script s = new Phone.Script();
        s.u8(0x3f, 0x3e, 0, 0).u8(0x23).i16(80, 320);
        s.u8(0x35); int spawn = s.size(); s.u24(0);
        s.u8(0x11).u8(0x3f, 0x9c, -40 & 0xff, 40, -8 & 0xff, 80).u8(0x15, 20);
        // The only difference from the scan before is the height byte, 120 instead of 80: divided
        // by the cell height of 8, that gives the 15 pixels that reach and the 10 that miss.
        s.u8(0x3f, 0x9c, -40 & 0xff, 40, -8 & 0xff, 120).u8(0x15, 21);
        int idle = s.size();
        s.u8(0x11).u8(0x05).u24(idle);
        int child = s.size();
        s.u8(0x23).i16(80, 480);
        int loop = s.size();
        s.u8(0x21).i16(0, 32, 128, 1, 1).u8(0x11).u8(0x05).u24(loop);
        s.patch(spawn, child);
        Phone.scripts(boot, s);
        Phone.start();
        Phone.step(2);
        assertEquals(8, GameBase.cellH);
        assertEquals(0, Phone.register(20));
        assertEquals(1, Phone.register(21));
    }
}
