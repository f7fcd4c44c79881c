/**
 * Told by SoundPlayer of each player event, with the player's new state.
 */
public interface SoundPlayerListener
{
	void playerStateChanged(SoundPlayer player, int state);
}
