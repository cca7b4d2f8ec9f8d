package com.mirabex.tunekast3.utils.weather;

import com.mirabex.tunekast3.models.PrerollAudio;

import java.util.ArrayList;
import java.util.List;

/**
 * A cursor over a weather audio sequence: the pre-roll audio (when there is one), then the
 * weather clips.
 */
public class WeatherState {

	public PrerollAudio prerollAudio;
	public boolean finished;
	private List<String> weather = new ArrayList<String>();
	/**
	 * -1 is before the first clip; currentUrl returns null there and past the end.
	 */
	private int position = -1;

	public void reset() {
		prerollAudio = null;
		weather = new ArrayList<String>();
		position = -1;
		finished = false;
	}

	public void setWeather(List<String> weather) {
		this.weather = weather != null ? weather : new ArrayList<String>();
	}

	/**
	 * @param step 0 rewinds to before the first clip, 1 moves to the next clip, 4 skips the
	 * current (empty) clip
	 * @return whether a clip is left to play
	 */
	public boolean next(int step) {
		// The sequence is rebuilt on every call. With a pre-roll, index 0 is the pre-roll and
		// weather clip 0 is index 1.
		int size = sequence().size();
		if (step == 0) {
			position = -1;
			finished = size == 0;
		} else if (step == 1) {
			position++;
			// E.g. pre-roll plus two clips is size 3: positions 0 to 2 play and the fourth step
			// finishes.
			finished = position >= size;
		} else {
			// Other steps leave the position as it is and only tell whether a clip follows it.
			finished = position + 1 >= size;
		}
		return !finished;
	}

	public String currentUrl() {
		List<String> sequence = sequence();
		return position >= 0 && position < sequence.size() ? sequence.get(position) : null;
	}

	private List<String> sequence() {
		List<String> sequence = new ArrayList<String>();
		if (prerollAudio != null) {
			sequence.add(prerollAudio.getAudioUrl());
		}
		sequence.addAll(weather);
		return sequence;
	}
}
