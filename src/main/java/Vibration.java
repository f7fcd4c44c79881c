public class Vibration {
	/**
	 * Vibration API.
	* @param amplitude Strength of the vibration.
	* @param durationMS Duration of the vibration in milliseconds.
	*/

	public static void vibrateNoop(int amplitude,int durationMS) {
		return;
	}

	// Vibrates the display's device for the given number of milliseconds.
	public static void vibrate(int amplitude, long durationMS) {
		// The amplitude is not used, and DisplayHolder.init must have run first.
		DisplayHolder.display.vibrate((int) durationMS);
	}

}
