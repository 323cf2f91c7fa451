/*
 * Plays numbered MIDI resources, keeping at most one Player open at a time. play closes any
 * current player and loads "/n.mid" through Engine.openResource. It registers the canvas as a
 * listener and applies the shared volume before starting. Any failure leaves player null.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {

    static int volume = 60;
    Player player;

    /**
     * With n = 3 the resource path is "/3.mid".
     */
    public final void play(int n) {
        stop();
        try {
            player = Manager.createPlayer(Engine.openResource("/" + n + ".mid"), "audio/midi");
            player.addPlayerListener(CGame.canvas);
            player.realize();
            player.prefetch();
            applyVolume();
            player.start();
        } catch (Exception e) {
            player = null;
        }
    }

    public final void stop() {
        if (player != null) {
            player.close();
            player = null;
        }
    }

    public final void applySoundState() {
        if (!CGame.soundOn) {
            stop();
        }
    }

    private void applyVolume() {
        VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
        if (vc != null) {
            vc.setLevel(volume);
        }
    }

    public static void setVolume(int step) {
        // Each step moves volume by 20, clamped to 0..100; from 60, one step down gives 40 and
        // three up give 100.
        volume += step * 20;
        if (volume < 0) {
            volume = 0;
        } else if (volume > 100) {
            volume = 100;
        }
        // Pushes the new level to an already playing player; players created later pick it up in
        // play.
        if (CGame.sound != null && CGame.sound.player != null) {
            CGame.sound.applyVolume();
        }
    }
}
