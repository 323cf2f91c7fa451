/*
 * Checks sound, pausing and quitting by running CGame through Phone against hand-built script
 * files. The first test writes a MIDI file and a script whose forward jump slots are filled in
 * once their targets exist. It then alternates key presses, visibility changes and single frames,
 * checking SoundPlayer.volume, CGame.soundOn, the player's state and script registers. The second
 * test boots the game twice, stopped once from its own script and once from outside through
 * destroyApp.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class SoundPauseQuitTest {

    /** 1.mid: one note held for ten seconds. */
    private static void midi() throws Exception {
        // Note-on for key 60 at delta 0, then the delta bytes 0x8f 0x00, a variable-length
        // quantity of 15 * 128 = 1920 ticks, then note-off and the end-of-track meta event.
        Phone.Script track = new Phone.Script().u8(0, 0x90, 60, 100, 0x8f, 0, 0x80, 60, 0, 0, 0xff, 0x2f, 0);
        // Header length 6, format 0, one track, 96 ticks per quarter note: 1920 / 96 = 20
        // quarters, which is ten seconds at the MIDI default of 120 beats per minute.
        Phone.Script file = new Phone.Script().add("MThd".getBytes()).u8(0, 0, 0, 6, 0, 0, 0, 1, 0, 96);
        // The track length fits in the single low byte because the track is 13 bytes.
        file.add("MTrk".getBytes()).u8(0, 0, 0, track.size()).add(track.toByteArray());
        Phone.file("1.mid", file.toByteArray());
    }

    @Test
    public void soundPlaysPausesResumesAndTurnsOff() throws Exception {
        midi();
        Phone.Script s = new Phone.Script().u8(0x3f, 0xc6, 0, 1).u8(0x3f, 0xc6, 3, 1);
        // Jumps return to this offset, so the two instructions before it run only once.
        int loop = s.size();
        int[] keys = {4, 7, 31};
        int[] at = new int[4];
        for (int i = 0; i < 3; i++) {
            s.u8(0x13, keys[i]);
            // Remembers where each zero address is written, so patch can fill it in once the code
            // it points to has been appended.
            at[i] = s.size();
            s.u24(0);
        }
        s.u8(0x2e, 31);
        at[3] = s.size();
        s.u24(0).u8(0x11).u8(0x05).u24(loop);
        // Each patch writes the current size, which is the offset of the block appended right
        // after it; each block ends by jumping back to loop.
        s.patch(at[0], s.size()).u8(0x3f, 0xc6, 4, 0).u8(0x3f, 0xc6, 0, 1).u8(0x05).u24(loop);
        s.patch(at[1], s.size()).u8(0x3f, 0xc6, 0, 1).u8(0x05).u24(loop);
        s.patch(at[2], s.size()).u8(0x00, 40, 1).u8(0x05).u24(loop);
        s.patch(at[3], s.size()).u8(0x00, 41, 1).u8(0x05).u24(loop);
        Phone.scripts(s);
        // Set below 80 so that the later check shows starting the game set it.
        SoundPlayer.volume = 60;
        Phone.start();
        assertEquals(80, SoundPlayer.volume);
        assertFalse(CGame.soundOn);
        CGame.canvas.showNotify();
        assertTrue(CGame.soundOn);
        Phone.step(1);
        assertEquals(1, Phone.register(41));

        Phone.press(48);
        Phone.step(1);
        assertEquals(Player.STARTED, CGame.sound.player.getState());
        CGame.canvas.hideNotify();
        assertFalse(CGame.soundOn);
        assertNull(CGame.sound.player);
        Phone.step(1);
        assertEquals(1, Phone.register(40));
        CGame.canvas.showNotify();
        assertTrue(CGame.soundOn);

        Phone.press(48);
        Phone.step(1);
        // Held because sound.player is cleared afterwards, so only this reference can show the
        // player was closed.
        Player player = CGame.sound.player;
        assertEquals(Player.STARTED, player.getState());
        Phone.press(53);
        Phone.step(1);
        assertEquals(Player.CLOSED, player.getState());
        assertNull(CGame.sound.player);
        assertFalse(CGame.soundOn);
    }

    /** A script's quit ends the loop and the MIDlet; so does the phone closing it. */
    @Test
    public void quitEndsTheMidletAndDestroyEndsTheLoop() throws Exception {
        Phone.Script s = new Phone.Script();
        s.u8(0x2f, 4).u24(10).u8(0x11).u8(0x05).u24(0).u8(0x3f, 0x18);
        Phone.scripts(s);
        Phone.boot();
        Phone.press(53);
        long end = System.currentTimeMillis() + 30000L;
        while (CGame.running && System.currentTimeMillis() < end) {
            Thread.yield();
        }
        assertFalse(CGame.running);
        Phone.stop();
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof CGame);

        Phone.scripts(new Phone.Script().u8(0x11).u8(0x05).u24(0));
        Phone.boot();
        ((CGame) MIDletBridge.getCurrentMIDlet()).destroyApp(true);
        Phone.stop();
        assertFalse(CGame.running);
    }
}
