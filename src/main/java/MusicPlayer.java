/*
 * Plays numbered MIDI tracks from the /music/ resources through one Player held in a field.
 * playTrack replaces that player only when the track index changes or force is set, and records
 * the loop budget; advanceLoop is then called repeatedly and either starts endless looping or
 * restarts the track one pass at a time. Setting currentTrack to -1 ends further advancing.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer {

	byte currentTrack;
	byte lastTrack = -1;
	byte loopsLeft;
	byte savedLoops;
	Player player;
	GameCanvas gameCanvas;

	byte[] loopModes = {-1,-1,-1,-1,-1,-1,-1,1,1,1};
	VolumeControl volumeControl;

	public MusicPlayer(GameCanvas gc) {
		gameCanvas = gc;
	}

	Player loadMusic(int musicIndex, int mimeType, VolumeControl vc) {
		String[] mimeName = {"audio/midi", "audio/x-wav"};
		try {
			if (mimeType >= 0) {
				if (player != null) {
					player.close();
				}
				player = null;

  				// For example, musicIndex 3 reads /music/3.mid; mimeType picks the content type
  				// from mimeName.
  				player = Manager.createPlayer(getClass().getResourceAsStream("/music/"+musicIndex+".mid"), mimeName[mimeType]);
				player.prefetch();
				// The parameter vc is overwritten here, so whatever the caller passes is ignored.
				vc = volumeControl = (VolumeControl) player.getControl("VolumeControl");
				vc.setLevel(40);
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return player;
	}

	boolean playTrack(int musicIndex, int maxLoops, boolean force) {
		try {
			// Repeating the current index without force keeps the loaded player and only reports
			// whether it exists.
			if (lastTrack != (byte) musicIndex || force) {
				loopsLeft = (byte) maxLoops;
				savedLoops = loopsLeft;

				currentTrack = (byte) musicIndex;
			 	lastTrack = currentTrack;
				if (player != null)
					player.close();
				player = null;

				// tracks are always loaded as MIDI
				player = loadMusic(currentTrack, 0, volumeControl);
			}
			return player != null;
		} catch (Exception e) {
			return false;
		}
	}

	void startPlayer(int startOnFrame) {
		try {
			player.start();
		} 
		catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	public void advanceLoop(boolean playing) {
		if (currentTrack > -1) {
			if (!playing) {
				currentTrack = -1;
				return;
			} else if (loopsLeft == -1 && player != null) {
				// -1 loops means play endlessly
				stopPlayer();
				player.setLoopCount(-1);
				startPlayer(1);
				currentTrack = -1;
				return;
			} else if (loopsLeft > 0 && player != null && player.getState() != Player.STARTED) {
				player.setLoopCount(1);
				startPlayer(1);
				loopsLeft--;
				return;
			} else if (loopsLeft == 0) currentTrack = -1;
		}
	}

	void reset() {
	}

	boolean stopPlayer() {
		try {
			if (player != null)
				player.stop();
			// Both paths return false.
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
