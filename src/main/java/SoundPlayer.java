import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the game's MIDI tracks through MMAPI. loadSounds takes the track paths in index order;
 * play starts one with a loop count (-1 loops forever) and remembers it as currentTrack.
 */
final class SoundPlayer {
    int currentTrack;
    private String[] paths;
    private Player player;

    SoundPlayer() {
    }

    final void loadSounds(String[] soundFiles) {
        this.paths = soundFiles;
    }

    final void play(int track, int loopCount) {
        stop(this.currentTrack);
        this.currentTrack = track;
        // A track that cannot be read or played is only printed; the game goes on silent.
        try {
            this.player = Manager.createPlayer(getClass().getResourceAsStream(this.paths[track]), "audio/midi");
            this.player.realize();
            this.player.prefetch();
            this.player.setLoopCount(loopCount);
            this.player.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    final void stop(int track) {
        if (this.player != null && track == this.currentTrack) {
            this.player.close();
            this.player = null;
        }
    }
}
