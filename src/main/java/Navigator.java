import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

// Sound: the bytes of each sound id are kept in memory, and one Player (one channel) plays at a
// time. A new Player is built for each play, so a stopped or closed one is never reused.
// Nothing here throws: without an audio device every call just does nothing (or returns false).
final class Navigator implements PlayerListener {

    private static byte[][] sounds;
    /**
     * These are volatile because playerUpdate runs on the player's event thread.
     */
    private static volatile Player player;
    private static volatile boolean playing;
    private static int current = -1;
    // Id that was still playing when stopAll cut it (replayed after a pause).
    private static int pending = -1;
    private static final Navigator listener = new Navigator();

    private Navigator() {
    }

    static void allocate(int slots) {
        sounds = new byte[slots][];
        current = -1;
        pending = -1;
    }

    // Keeps entry id of the pack as sound id. The pack is opened and closed here, so the
    // caller's later closePack finds nothing of ours left open. Already loaded ids are kept.
    static void load(String pack, int id) {
        // Ids out of range and ids already loaded are ignored, and so is every load before
        // allocate.
        if (sounds == null || id < 0 || id >= sounds.length || sounds[id] != null) {
            return;
        }
        // Any failure leaves sounds[id] null, so playSound returns false for that id.
        try {
            GameCanvas.openPack(pack);
            try {
                sounds[id] = GameCanvas.loadResource(id);
            } finally {
                GameCanvas.closePack();
            }
        } catch (Throwable t) {
        }
    }

    static void unload(int id) {
        if (sounds == null || id < 0 || id >= sounds.length) {
            return;
        }
        // Unloading the id that is playing closes its player first.
        if (id == current) {
            closePlayer();
        }
        sounds[id] = null;
    }

    // loop is the Player loop count: 1 once, -1 forever. The priority is not used: a new
    // sound always cuts the current one; callers that must not cut check isPlaying first.
    static boolean playSound(int id, int loop, int priority) {
        if (sounds == null || id < 0 || id >= sounds.length || sounds[id] == null) {
            return false;
        }
        closePlayer();
        try {
            byte[] b = sounds[id];
            Player p = Manager.createPlayer(new ByteArrayInputStream(b), mimeOf(b));
            if (p == null) {
                return false;
            }
            // The player is stored before realize, so a throw from realize, prefetch or start is
            // closed by closePlayer in the catch.
            player = p;
            current = id;
            p.addPlayerListener(listener);
            p.realize();
            p.prefetch();
            // 1 is the default; some players start playing inside setLoopCount.
            if (loop != 1) {
                p.setLoopCount(loop);
            }
            // This is set before start so that an END_OF_MEDIA arriving during start is not
            // overwritten afterwards.
            playing = true;
            p.start();
            return true;
        } catch (Throwable t) {
            closePlayer();
            return false;
        }
    }

    // Stops the current sound; its bytes stay loaded.
    static void stop() {
        closePlayer();
    }

    // Stops everything and remembers the id if it was still playing.
    static void stopAll() {
        // Must run before closePlayer, which clears current and playing.
        pending = isPlaying() ? current : -1;
        closePlayer();
    }

    static boolean isPlaying() {
        return player != null && playing;
    }

    // Frees the audio device (pause). The bytes stay, so playSound works again later.
    static void release() {
        closePlayer();
    }

    static boolean isAvailable() {
        return sounds != null;
    }

    static boolean hasPending() {
        return pending >= 0;
    }

    static int takePending() {
        // Does not clear the id; callers call clearPending.
        return pending;
    }

    static void clearPending() {
        pending = -1;
    }

    public void playerUpdate(Player p, String event, Object eventData) {
        // Events from a player already replaced or closing are ignored, because closePlayer drops
        // the reference first.
        if (p == player && (PlayerListener.END_OF_MEDIA.equals(event) || PlayerListener.STOPPED.equals(event)
                || PlayerListener.CLOSED.equals(event) || PlayerListener.ERROR.equals(event))) {
            playing = false;
        }
    }

    private static void closePlayer() {
        final Player p = player;
        // The reference is cleared before the background close, so no later call or event touches
        // the closing player.
        player = null;
        playing = false;
        current = -1;
        if (p != null) {
            // Closing a clip that has only just started can block for a moment, so it is done
            // off the game thread.
            new Thread() {
                public void run() {
                    try {
                        p.stop();
                    } catch (Throwable t) {
                    }
                    try {
                        p.close();
                    } catch (Throwable t) {
                    }
                }
            }.start();
        }
    }

    private static String mimeOf(byte[] b) {
        // The length checks guard the header reads; any other data is played as MIDI.
        if (b.length > 4 && b[0] == '#' && b[1] == '!' && b[2] == 'A' && b[3] == 'M' && b[4] == 'R') {
            return "audio/amr";
        }
        if (b.length > 3 && b[0] == 'R' && b[1] == 'I' && b[2] == 'F' && b[3] == 'F') {
            return "audio/x-wav";
        }
        return "audio/midi";
    }
}
