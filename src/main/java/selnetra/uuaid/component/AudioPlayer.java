/*
 * Loads sound resources into a SoundPool once each and plays them at the music stream's current
 * volume. The last AudioPlayer constructed is kept as the static instance returned by getInstance.
 * destroy unloads every cached sound, releases the pool and clears that instance. load caches
 * resource id to sound id, so repeat calls with one resource return the same sound id.
 */
package selnetra.uuaid.component;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;
import java.util.Iterator;

public class AudioPlayer {
	private HashMap<Integer, Integer> m_Audios = new HashMap<Integer, Integer>();
	private Context m_Context;
	private static AudioPlayer instance;
	private SoundPool m_SoundPool;

	public AudioPlayer(Context context) {
		m_Context = context;
		// At most two sounds play at once, on the music stream.
		m_SoundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
		instance = this;
	}

	public static AudioPlayer getInstance() {
		return instance;
	}

	public int load(int id) {
		int _result = 0;
		if (m_Audios.containsKey(id)) {
			_result = m_Audios.get(id);
		} else {
			_result = m_SoundPool.load(m_Context, id, 1);
			m_Audios.put(id, _result);
		}
		return _result;
	}

	public void play(int soundId) {
		AudioManager _audioManager = (AudioManager) m_Context.getSystemService(Context.AUDIO_SERVICE);
		// SoundPool takes a 0.0-1.0 volume, here the share of the music stream its sounds play on.
		float _audioCurrentVolumn = _audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
				/ (float) _audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		m_SoundPool.play(
				soundId,  // sound
				_audioCurrentVolumn,  // left volumn
				_audioCurrentVolumn,  // right volumn
				1,        // priority
                0,        // loop
                1.0f);    // rate
	}

	public void destroy() {
		Iterator<Integer> _i = m_Audios.values().iterator();
		while(_i.hasNext()){
			m_SoundPool.unload(_i.next());
		}
		m_Audios.clear();
		m_SoundPool.release();
		// getInstance returns null from here on until a new AudioPlayer is made.
		instance = null;
	}
}
