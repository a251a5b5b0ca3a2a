import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;

/**
 * Holds up to seven preloaded clips; only one clip plays at a time, in currentClip.
 */
public final class SoundPlayer implements SoundListener {
	private int[] soundIds;
	private Sound[] soundClips;
	private int soundCount;
	private Sound currentClip;
	private boolean enabled = true;
	private boolean looping;

	public SoundPlayer() {
		this.soundIds = new int[7];
		this.soundClips = new Sound[7];

		for (int index = 0; index < this.soundIds.length; ++index) {
			this.soundIds[index] = -1;
		}

	}

	public final void cacheSound(int soundId) {
		if (soundId != -1) {
			// More than seven cached sounds would overflow the arrays.
			this.soundIds[this.soundCount] = soundId;
			Sound clip = this.loadSound(soundId);
			this.soundClips[this.soundCount] = clip;
			++this.soundCount;
		}
	}

	public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
		if (!this.enabled) {
			this.stopAll();
		}

	}

	public final void playSound(int soundId, int loops) {
		if (this.enabled && soundId != -1) {
			this.stopLoop();
			// playSound always marks the clip as looping, so stopEffect will not stop it; stopLoop
			// or stopAll does.
			this.looping = true;
			this.playClip(soundId, loops);
		}
	}

	public final void stopEffect() {
		if (this.currentClip != null && !this.looping) {
			this.currentClip.stop();
			this.currentClip = null;
		}
	}

	public final void stopLoop() {
		if (this.currentClip != null && this.looping) {
			this.currentClip.stop();
			this.currentClip = null;
		}

		this.looping = false;
	}

	public final void stopAll() {
		this.stopLoop();
		this.stopEffect();
	}

	private Sound loadSound(int soundId) {
		byte[] data = ResourceLoader.loadResource(soundId);
		Sound clip = new Sound(data, 1);
		clip.setGain(40);
		return clip;
	}

	private void playClip(int soundId, int loops) {
		// If the id is not cached, currentClip keeps its earlier value, so the load below runs
		// only when nothing was playing.
		for (int index = 0; index < this.soundCount; ++index) {
			if (this.soundIds[index] == soundId) {
				this.currentClip = this.soundClips[index];
			}
		}

		if (this.currentClip == null) {
			this.currentClip = this.loadSound(soundId);
		}

		this.currentClip.setSoundListener(this);
		int loopCount = 0;
		if (loops == -1) {
			loopCount = 0;
		} else if (loops >= 255) {
			loopCount = 254;
		}

		// loopCount is worked out but the sound id is what is passed to play.
		this.currentClip.play(soundId);
	}

	public final void soundStateChanged(Sound sound, int event) {
	}
}
