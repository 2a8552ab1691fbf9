/*
 * Plays one sound resource, /sound/ plus soundName, through a MIDP Player. play creates, realizes
 * and prefetches the player with a loop count and the stored volume but does not start it. start
 * then begins playback, and stop halts it and closes the player, so a replay needs play again
 * before start. The playing flag keeps start and stop from acting twice.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {
	private Player player = null;
	private int volume = 100;
	private boolean playing = false;
	public String soundName = "";

	public final void play(final int type, final int loopCount) {
		// type picks the content type, 0 for MIDI and 1 for WAV; any other value throws inside the
		// try and is only printed.
		final String[] audio = { "audio/midi", "audio/x-wav" };
		try {
			this.player = Manager.createPlayer(this.getClass()
					.getResourceAsStream("/sound/" + this.soundName),
					audio[type]);
			this.player.realize();
			this.player.prefetch();
			this.player.setLoopCount(loopCount);
			this.applyVolume(this.volume);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	public final void start() {
		if (this.player != null && !this.playing) {
			try {
				this.player.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
			this.playing = true;
		}
	}

	public final void stop() {
		if (this.player != null && this.playing) {
			try {
				this.player.stop();
				this.releasePlayer();
			} catch (MediaException e) {
				e.printStackTrace();
			}
			this.playing = false;
		}
	}

	private void releasePlayer() {
		if (this.player == null) {
			return;
		}
		this.player.deallocate();
		this.player.close();
		this.player = null;
	}

	private void applyVolume(final int volumeLevel) {
		try {
			final VolumeControl volControl = (VolumeControl) this.player
					.getControl("VolumeControl");
			volControl.setLevel(volumeLevel);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
