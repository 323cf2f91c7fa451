/*
 * Boots the default phone with allscripts1.bin removed, then checks that standard error has no
 * "ident failed", that a held key registers, that the view is 176 by 220, and that script zero's
 * orange rectangle appears.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class GameStartTest {

    @Test
    public void startsOnTheDefaultPhoneAndScriptZeroDrawsItsRectangle() throws Exception {
        Phone.remove("allscripts1.bin");
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Standard error goes to a buffer during boot and is restored in finally, even if boot
        // throws.
        System.setErr(new PrintStream(log, true));
        try {
            Phone.boot();
        } finally {
            System.setErr(err);
        }
        Phone.press(-3);
        assertEquals(1, GameScreen.heldKeys[0]);
        CGame.canvas.keyReleased(-3);
        Phone.stop();
        assertFalse(log.toString().indexOf("ident failed") >= 0);
        assertEquals(176, GameBase.viewW);
        assertEquals(220, GameBase.viewH);
        int[] screen = Phone.screen();
        assertEquals(0xff8000, Phone.pixel(screen, 88, 110));
        assertEquals(0xff8000, Phone.pixel(screen, 48, 80));
        assertEquals(0x000000, Phone.pixel(screen, 47, 79));
        assertEquals(0x000000, Phone.pixel(screen, 128, 140));
    }
}
