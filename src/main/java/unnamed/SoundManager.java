/*
 * Keeps audio Players in one static slot array and tracks one current sound. A request made while
 * the current player is started is held as a single pending index, then started from the
 * end-of-media callback. allocatePlayers must run before loading, because loading both finds
 * resources through the array's class and stores players into it. Other methods take the indices
 * returned by the load methods and ignore -1. loadMidi attaches no listener, so MIDI players do
 * not hand over to a pending sound.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager implements PlayerListener {

	private static int s_volume = 100;

	private static int s_loopVolume = 100;

	/**
	 * Slot last started by playWithPriority or the callback, -1 when none.
	 */
	private static int m_currentIndex = -1;

	private static int m_pendingIndex = -1;

	/**
	 * -1 when nothing is pending, so any priority of 0 or more can be queued.
	 */
	private static int m_pendingPriority = -1;

	private static SoundManager s_instance = null;

	static {
		s_instance = new SoundManager();
	}

	public static Player[] m_players;

	private static int m_playerCount = 0;

	public final static void setVolume(int volume) {
		s_volume = volume;
	}

	public final static void setLoopVolume(int volume) {
		s_loopVolume = volume;
	}

	/**
	 * A finished player that is not the pending one is deallocated; then the pending sound starts
	 * at s_volume and becomes current.
	 */
	public final void playerUpdate(Player player, String playerEvent, Object eventData) {
		try {
			if (playerEvent == "endOfMedia") {
				if (m_currentIndex != m_pendingIndex)
					player.deallocate();
				if (m_pendingIndex != -1) {
					player = m_players[m_pendingIndex];
					VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
					if (vc != null)
						vc.setLevel(s_volume);
					player.start();
					m_currentIndex = m_pendingIndex;
					m_pendingIndex = -1;
					m_pendingPriority = -1;
				}
			}
		} catch (Throwable t) {
		}
	}

	public final static void allocatePlayers(int count) {
		m_players = new Player[count];
	}

	public final static int loadAmr(String filename) {
		filename += ".amr";
		return createAmrPlayer(m_players.getClass().
				getResourceAsStream(filename));
	}

	public static final int createAmrPlayer(InputStream stream) {
		Player player = null;
		try {
			player = Manager.createPlayer(stream, "audio/amr");
			if (player != null) {
				player.realize();
				player.addPlayerListener(s_instance);
				return registerPlayer(player);
			}
		} catch (Exception e) {
			// A player that failed after it was made is closed, so it holds no audio resources.
			if (player != null)
				player.close();
		}
		return -1;
	}

	public final static int loadMidi(String filename) {
		Player player = null;
		try {
			filename += ".mid";
			player = Manager.createPlayer(m_players.getClass().
					getResourceAsStream(filename), "audio/midi");
			if (player != null) {
				player.realize();
				return registerPlayer(player);
			}
		} catch (Exception e) {
			if (player != null)
				player.close();
		}
		return -1;
	}

	/**
	 * While the current player is started, a request is queued only if nothing is pending and its
	 * priority beats the pending one, so a later request never displaces a queued one; otherwise
	 * it starts at once. The second argument is not read.
	 */
	public final static void playWithPriority(int index, int unused,
			int priority) {
		if (index == -1)
			return;
		try {
			Player player = null;
			if (m_currentIndex != -1)
				player = m_players[m_currentIndex];
			if ((player != null) && (player.getState() == Player.STARTED)) {
				if ((priority > m_pendingPriority) && (m_pendingIndex == -1)) {
					m_pendingIndex = index;
					m_pendingPriority = priority;
				}
			} else {
				player = m_players[index];
				VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
				if (vc != null)
					vc.setLevel(s_volume);
				player.start();
				m_currentIndex = index;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Leaves current and pending indices alone, so looped playback runs beside the queued sounds,
	 * at s_loopVolume.
	 */
	public final static void playLooped(int index, int count) {
		if (index == -1)
			return;
		try {
			Player player = m_players[index];
			player.stop();
			player.setLoopCount(count);
			VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
			if (vc != null)
				vc.setLevel(s_loopVolume);
			player.start();
		} catch (Exception e) {
		}
	}

	/**
	 * Keeps the slot registered; closePlayer frees it.
	 */
	public final static void deallocatePlayer(int index) {
		if (index == -1)
			return;
		try {
			Player player = m_players[index];
			player.stop();
			player.deallocate();
		} catch (Exception e) {
		}
	}

	public final static void closePlayer(int index) {
		if (index == -1)
			return;
		try {
			Player player = m_players[index];
			player.close();
			removePlayer(index);
		} catch (Exception e) {
		}
	}

	public final static void releasePlayer(int index) {
		closePlayer(index);
	}

	/**
	 * Slots stay registered; only current and pending tracking is reset.
	 */
	public final static void stopAll() {
		for (int i = 0; i < m_playerCount; i++)
			if (m_players[i] != null)
				deallocatePlayer(i);
		m_currentIndex = -1;
		m_pendingIndex = -1;
		m_pendingPriority = -1;
	}

	/**
	 * Reuses the lowest empty slot below m_playerCount before growing. Returns -1 when the array
	 * is full, and closes the player that found no slot.
	 */
	public final static int registerPlayer(Player player) {
		for (int i = 0; i < m_playerCount; i++) {
			if (m_players[i] == null) {
				m_players[i] = player;
				return i;
			}
		}
		if (m_playerCount >= m_players.length) {
			player.close();
			return -1;
		}
		m_players[m_playerCount] = player;
		return m_playerCount++;
	}

	/**
	 * m_playerCount shrinks only when the top slot is removed; holes below it are reused by
	 * registerPlayer.
	 */
	public final static void removePlayer(int index) {
		m_players[index] = null;
		if (index == m_playerCount - 1)
			m_playerCount--;
	}
}
