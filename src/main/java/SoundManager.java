/*
 * Keeps all sound state in static fields, set up once by the constructor. The constructor also
 * loads or creates the saved sound and vibration switches in the "GameEffect" store, with record 1
 * for sound and record 2 for vibration. Starting a channel first stops the channels last started.
 * It then lazily creates that channel's player from "/<channel>.mid" or "/<channel>.wav",
 * prefetches it, rewinds it and starts it. Methods that touch players synchronize on the class.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundManager {

    private static Player[] players;        // one player slot per channel
    private static byte[] channelTypes;     // 0 = MIDI, 1 = WAV, per channel
    private static boolean soundEnabled = true;
    private static boolean vibrationEnabled = true;
    private static SoundManager instance;
    private static Display display;
    private static int currentIndex;
    private static boolean looping;
    /**
     * These trackers hold -1 when no channel of that kind has been started or it has since been
     * stopped.
     */
    private static int wavChannel = -1;
    private static int midiChannel = -1;

    protected SoundManager(short channelCount, Display display) {
        players = new Player[channelCount];
        SoundManager.display = display;
        channelTypes = new byte[channelCount];
        if (RecordStoreHelper.storeExists("GameEffect")) {
            byte[] soundSetting = RecordStoreHelper.readRecord("GameEffect", 1);
            byte[] vibrationSetting = RecordStoreHelper.readRecord("GameEffect", 2);
            // A failed read returns {-1}, which counts as on, as does an empty record;
            // setSoundEnabled also writes the value back to record 1.
            setSoundEnabled(soundSetting.length == 0 || soundSetting[0] != 0);
            boolean vibrationOn = vibrationSetting.length == 0 || vibrationSetting[0] != 0;
            // The vibration switch is written back the same way, so record 2 holds a plain 1 or 0.
            RecordStoreHelper.setRecord("GameEffect", 2, new byte[]{(byte)(vibrationOn ? 1 : 0)});
            vibrationEnabled = vibrationOn;
        } else {
            // First run: the new store gets records 1 and 2, both set to 1, so sound and vibration
            // start on.
            RecordStoreHelper.createStore("GameEffect");
            RecordStoreHelper.addRecord("GameEffect", new byte[]{1});
            RecordStoreHelper.addRecord("GameEffect", new byte[]{1});
        }
        instance = this;
    }

    private static synchronized void createPlayer(int index, byte type) {
        try {
            switch (type) {
                case 0:
                    // instance is used only for its class, to find the resource. If creation
                    // throws, the catch leaves the slot as it was, and startCurrent skips playback
                    // when the slot is null.
                    players[index] = Manager.createPlayer(instance.getClass().getResourceAsStream(
                            new StringBuffer().append("/").append(index).append(".mid").toString()), "audio/midi");
                    break;
                case 1:
                    players[index] = Manager.createPlayer(instance.getClass().getResourceAsStream(
                            new StringBuffer().append("/").append(index).append(".wav").toString()), "audio/x-wav");
            }
        } catch (Exception e) {
        }
    }

    private static synchronized void stopPlayer(Player p) {
        if (p != null && p.getState() != Player.CLOSED) {
            try {
                p.stop();
            } catch (Exception e) {
            }
        }
    }

    private static synchronized void deallocatePlayer(Player p) {
        if (p != null && p.getState() != Player.CLOSED) {
            try {
                p.deallocate();
            } catch (Exception e) {
            }
        }
    }

    public static synchronized void play(int channel, boolean loop) {
        if (soundEnabled) {
            // Always passes type 0, so every channel started through here loads as MIDI.
            playChannel(channel, loop, (byte)0);
        }
    }

    private static synchronized void playChannel(int channel, boolean loop, byte type) {
        if (soundEnabled) {
            looping = loop;
            currentIndex = channel;
            channelTypes[channel] = type;
            startCurrent();
        }
    }

    private static synchronized void stopChannel(int index) {
        try {
            // Only the channel tracked as current for its type is stopped and deallocated, and the
            // player stays in its slot for reuse. An index of -1 throws on the array lookup, and
            // the catch turns the call into a no-op.
            switch (channelTypes[index]) {
                case 0:
                    if (midiChannel == index) {
                        stopPlayer(players[midiChannel]);
                        deallocatePlayer(players[midiChannel]);
                        midiChannel = -1;
                    }
                    break;
                case 1:
                    if (wavChannel == index) {
                        stopPlayer(players[wavChannel]);
                        deallocatePlayer(players[wavChannel]);
                        wavChannel = -1;
                    }
            }
        } catch (Exception e) {
        }
    }

    public static synchronized void stopAll() {
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
                stopChannel(i);
            }
        }
    }

    public static synchronized void vibrate() {
        if (vibrationEnabled) {
            try {
                display.vibrate(500);
            } catch (Exception e) {
            }
        }
    }

    public static boolean isSoundEnabled() {
        return soundEnabled;
    }

    public static void setSoundEnabled(boolean enabled) {
        // The choice is saved before it takes effect, and turning sound off also stops every
        // channel.
        RecordStoreHelper.setRecord("GameEffect", 1, new byte[]{(byte)(enabled ? 1 : 0)});
        soundEnabled = enabled;
        if (!enabled) {
            stopAll();
        }
    }

    public static boolean isVibrationEnabled() {
        return vibrationEnabled;
    }

    private static synchronized void startCurrent() {
        // Both previously started channels are stopped first, which clears their trackers before
        // the new channel is recorded.
        stopChannel(wavChannel);
        stopChannel(midiChannel);
        switch (channelTypes[currentIndex]) {
            case 0:
                midiChannel = currentIndex;
                break;
            case 1:
                wavChannel = currentIndex;
        }
        // A player is made only when the slot is empty or closed. A deallocated player is kept and
        // prefetched again below.
        if (players[currentIndex] == null || players[currentIndex].getState() == Player.CLOSED) {
            createPlayer(currentIndex, channelTypes[currentIndex]);
        }
        if (players[currentIndex] != null) {
            if (players[currentIndex].getState() != Player.PREFETCHED) {
                try {
                    players[currentIndex].prefetch();
                } catch (Exception e) {
                }
            }
            if (looping) {
                // A loop count of -1 repeats until stopped, and 1 plays once.
                players[currentIndex].setLoopCount(-1);
            } else {
                players[currentIndex].setLoopCount(1);
            }
            try {
                // Rewinding makes a reused player start from the beginning.
                players[currentIndex].setMediaTime(0);
            } catch (Exception e) {
            }
            try {
                players[currentIndex].start();
            } catch (Exception e) {
            }
        }
    }
}
