/*
 * Plays MIDI resources from /audio chosen by index into CardData.SND_FILE_NAME. play stops and
 * closes the previous player and stream, then starts a new thread that realizes, prefetches and
 * starts the new one, so the caller is not blocked. The constructor prepares a player for the
 * splash tune without starting it.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer
		implements CardData, Runnable
{
InputStream	stream;
Player		player;
private Thread		thread	= null;
int				loops	= 0;
public SoundPlayer()
{
	try {
		this.stream = this.getClass()
				.getResourceAsStream("/audio/splash.mid");
		this.player = Manager
				.createPlayer(this.stream, "audio/midi");
	} catch (Exception e) {
	}
}
final void play(int id, int loops)
{
	this.stopPlayer();
	try {
		System.out.println("id SND_FILE_NAME[id]:" + id + " " + CardData.SND_FILE_NAME[id]);
		this.stream = this.getClass().getResourceAsStream(
				"/audio/" + CardData.SND_FILE_NAME[id] + ".mid");
		this.player = Manager.createPlayer(this.stream, "audio/midi");
	} catch (Exception e) {
	}
	// Passed to setLoopCount, where -1 means loop until stopped.
	this.loops = loops;
	try {
		this.thread = new Thread(this);
		this.thread.start();
	} catch (Exception e) {
	}
}
public final void run()
{
	// The player this thread was started for, kept even if play replaces the field meanwhile.
	Player player = this.player;
	try {
		// Steps through the player states in order and starts playback only once it reaches
		// PREFETCHED.
		if (player.getState() == Player.UNREALIZED)player
				.realize();
		if (player.getState() == Player.REALIZED)player.prefetch();
		if (player.getState() == Player.PREFETCHED) {
			player.setLoopCount(this.loops);
			player.start();
		}
	} catch (Exception e) {
	}
	this.thread = null;
}
final void stopPlayer()
{
	try {
		this.player.stop();
		this.player.deallocate();
		this.player.close();
		// The field is cleared only if stop, deallocate and close all succeed.
		this.player = null;
	} catch (Exception e) {
	}
	try {
		this.stream.close();
	} catch (Exception e) {
	}
}
}
