/*
 * Checks script string handling and saving against a text file that text() writes. The first test
 * edits strings through script instructions and draws two of them each frame. It then compares the
 * strings, registers and bounding boxes of drawn pixels against the default font's measures. The
 * second test saves and loads values and strings through a record store inside a script, then
 * checks the loaded registers and the store's name.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class TextSaveTest {

    private static void text() throws Exception {
        // The second test reads the second line back as "Score:" without its six NUL characters;
        // the fourth line is long enough to need wrapping into strings 5 and 6.
        Phone.file("text.txt", "AB|CD\nScore:\0\0\0\0\0\0\n..........\none two three four five six seven\n"
                .concat("......................\n......................\n......................\n").getBytes("UTF-8"));
    }

    /** Scripts edit strings (number, append, copy, set and read a character, word wrap) and draw them aligned, split at '|'. */
    @Test
    public void scriptsEditStringsAndDrawThemAligned() throws Exception {
        text();
        Phone.Script s = new Phone.Script().u8(0x3f, 0x7c).str("text.txt");
        // The 42 here reappears as string 2 and at the end of string 1, and 'X' replaces the
        // second character of string 0, giving "AX|CD".
        s.u8(0x3f, 0x8e, 0, 4, 42).u8(0x3f, 0x0d, 3, 4).u8(0x3f, 0x50, 6, 2).u8(0x3f, 0x35, 'X', 2, 1).u8(0x3f, 0x34, 20, 2, 0);
        s.u8(0x3f, 0x93, 0, 0, 7, 5, 5).u8(0x15, 21).u8(0x3f, 0x93, 0, 1, 8, 5, 5).u8(0x15, 22);
        s.u8(0x3f, 0x93, 0, 40, 8, 5, 5).u8(0x15, 23);
        s.u8(0x3f, 0x3e, 0, 0).u8(0x3f, 0xe5).i32(0).u8(0x20, 255, 255, 255);
        int loop = s.size();
        s.u8(0x23).i16(88 * 4, 20 * 4).u8(0x1b, 2, 1, 0);
        s.u8(0x23).i16(88 * 4, 150 * 4).u8(0x3f, 0x1f, 3, 5, 2, 0).u8(0x11).u8(0x05).u24(loop);
        Phone.scripts(s);
        Phone.start();
        Phone.step(2);
        assertEquals("AX|CD", GameBase.stringAt(0));
        assertEquals("Score:42|", GameBase.stringAt(1));
        assertEquals("42", GameBase.stringAt(2));
        assertEquals("AB|CD", GameBase.stringAt(4));
        assertEquals('A', Phone.register(20));
        assertEquals(1, Phone.register(21));
        assertEquals(1, Phone.register(22));
        assertEquals(0, Phone.register(23));
        String first = GameBase.stringAt(5);
        String second = GameBase.stringAt(6);
        Font font = Font.getDefaultFont();
        // Both wrapped pieces fit in 80 pixels of the default font, and the first is not empty.
        assertTrue(first.length() > 0 && font.stringWidth(first) <= 80 && font.stringWidth(second) <= 80);
        // Together the pieces must be the start of the sentence, split at a space.
        assertTrue("one two three four five six seven".startsWith(first + " " + second));

        int[] screen = Phone.screen();
        int[] top = box(screen, 0, 100);
        // Left plus right edge within 4 of 2 * 88 means the top text is centred on x 88.
        assertTrue(Math.abs(top[0] + top[2] - 2 * 88) <= 4);
        // Taller than one font line because the drawn string is split at '|' onto two lines.
        assertTrue(top[1] >= 20 && top[3] - top[1] > font.getHeight());
        int[] bottom = box(screen, 100, 220);
        // The right edge between 84 and 88 means the bottom text ends at x 88.
        assertTrue(bottom[2] <= 88 && bottom[2] >= 84 && bottom[1] >= 150);
        assertTrue(bottom[2] - bottom[0] < font.stringWidth("Score:"));
    }

    /** The bounds {left, top, right, bottom} of the drawn pixels between rows y0 and y1. */
    private static int[] box(int[] screen, int y0, int y1) {
        // Start values that any drawn pixel replaces; if nothing in the rows is drawn they stay,
        // and the checks on them fail.
        int[] b = {999, 999, -1, -1};
        for (int y = y0; y < y1; y++) {
            for (int x = 0; x < 176; x++) {
                // Alpha is masked off, so any pixel with a non-zero colour counts as drawn.
                if (Phone.pixel(screen, x, y) != 0) {
                    b[0] = Math.min(b[0], x);
                    b[1] = Math.min(b[1], y);
                    b[2] = Math.max(b[2], x);
                    b[3] = Math.max(b[3], y);
                }
            }
        }
        return b;
    }

    /** Values and the chosen strings go into record store C4M0 and come back when loaded; nothing saved loads as flag 0. */
    @Test
    public void savedValuesAndStringsComeBack() throws Exception {
        text();
        Phone.Script s = new Phone.Script().u8(0x3f, 0x7c).str("text.txt").u8(0x3f, 0x32, 0, 2, 2);
        s.u8(0x3f, 0x26, 1).u8(0x15, 30).u8(0x3f, 0x02, 100, 3).u8(0x3f, 0x26, 0).u8(0x15, 31);
        s.u8(0x3f, 0x02, 0, 3).u8(0x3f, 0x8e, 0, 2, 7).u8(0x3f, 0x8e, 0, 3, 9);
        // The receiver chain is evaluated before the argument, so size() already counts 0x11 and
        // 0x05, and size() - 2 is the offset of 0x11: the loop repeats just that frame wait.
        s.u8(0x3f, 0x26, 1).u8(0x15, 32).u8(0x3f, 0x03, 33, 3).u8(0x11).u8(0x05).u24(s.size() - 2);
        Phone.scripts(s);
        Phone.start();
        // Nothing has been saved yet, so the first load gives flag 0.
        assertEquals(0, Phone.register(30));
        assertEquals(1, Phone.register(31));
        assertEquals(1, Phone.register(32));
        // 100 is the value saved earlier, read back after 0 had been set in its place.
        assertEquals(100, Phone.register(33));
        assertEquals("AB|CD", GameBase.stringAt(0));
        assertEquals("Score:", GameBase.stringAt(1));
        // The save goes to a record store named C4M0, listed first.
        assertEquals("C4M0", RecordStore.listRecordStores()[0]);
    }
}
