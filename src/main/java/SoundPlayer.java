import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Only one track plays at a time because the player is shared. Starting any sound first stops and
 * closes the previous one.
 */
public final class SoundPlayer implements PlayerListener {
	private static Player player;
	public final void playSound(int sound) {
		if(sound >= trackOrder.length) {
			return;
		}
		int trackIndex = trackOrder[sound];
		String trackName = trackNames[trackIndex];

		boolean isWav = false;
		String mime = null;
		if (trackName.endsWith("mid")) {
			mime = "audio/midi";
			// Only MIDI tracks record a resume track, so ensurePlaying can restart looping music
			// later. Non-looping MIDI stores -1.
			GameCanvas2.resumeTrack = loopFlags[trackIndex] ? trackIndex : -1;
		} else if (trackName.endsWith("wav")) {
			mime = "audio/x-wav";
			isWav = true;
		}
		// The resume track above is already stored when sound is off or paused, so the music can be
		// resumed once updates continue.
		if(!GameCanvas2.soundEnabled || GameCanvas2.updatesPaused) return;
		try {
			SoundPlayer.stopSound();
			player = Manager.createPlayer(Main.instance.getClass().
					getResourceAsStream("/" + trackName), mime);
			
			// A loop count of -1 repeats indefinitely; 1 plays once.
			player.setLoopCount(loopFlags[trackIndex] ? -1 : 1);
			if (isWav) {
				player.addPlayerListener(this);
			}
			// MIDI is started again until the player reports STARTED. WAV is started only
			// once.
			do {
				player.start();
			} while (!isWav && player.getState() != Player.STARTED);
		} catch (Exception ex) {
			//fail silently and do nothing
		}
	}
	public static void stopSound() {
		try {
			if (player != null) {
				player.stop();
				player.close();
				player = null;
			}
		} catch (Exception ex) {
			//fail silently and do nothing
		}
	}
	public final boolean ensurePlaying() {
		int sound = GameCanvas2.resumeTrack;
		if (GameCanvas2.soundEnabled && sound != -1) {
			if (!isPlaying()) {
				playSound(sound);
				return isPlaying();
			}
		}
		return true;
	}
	private static boolean isPlaying() {
		if (player == null || player.getState() != Player.STARTED) {
			return false;
		}
		return true;
	}
	public final void playerUpdate(Player player, String event, Object value) {
	}
	private static String[] trackNames = {
		"beach.mid",
		"cave.mid",
		"forest.mid",
		"heart.mid",
		"mountain.mid",
		"title.mid",
		"tribal.mid",
		"sfx_bow.wav",
		"sfx_linestress.wav",
		"sfx_positivefeedback.wav",
		"sfx_rumble.wav",
	};
	private static boolean[] loopFlags = {
		true,
		true,
		true,
		true,
		true,
		true,
		true,
		false,
		false,
		false,
		false,
	};
	private static int[] trackOrder = {
		0,
		1,
		2,
		3,
		4,
		5,
		6,
		7,
		8,
		9,
		10,
	};
}
