/**
Runnable task to pulse the left or right soft key
 */

 class KeyPulseTask implements Runnable
 {
 	private final MenuCanvas owner;
	
 	KeyPulseTask(MenuCanvas _owner)
	{
		owner = _owner;
	}

	/**
	 * Taps a key on the pending canvas: MenuCanvas.action 1 presses and releases -6, action 2
	 * presses and releases -7, each held 200 ms; any other value does nothing.
	 */
	public void run() {
		KeyCanvas menuCanvas = GameConstants.getPendingCanvas();
		if (MenuCanvas.action == 1) {
			menuCanvas.pressKey(-6);
			try {
				Thread.sleep(200);
			} catch (InterruptedException interruptedException) {
				interruptedException.printStackTrace();
			}
			menuCanvas.releaseKey(-6);
		} else if (MenuCanvas.action == 2) {
			menuCanvas.pressKey(-7);
			try {
				Thread.sleep(200);
			} catch (InterruptedException interruptedException) {
				interruptedException.printStackTrace();
			}
			menuCanvas.releaseKey(-7);
		}
	}
 }
