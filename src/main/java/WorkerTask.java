/*
 * Timer task that calls the wrapped thread's run method directly on the timer's thread.
 */
import java.util.TimerTask;

class WorkerTask extends TimerTask
{
	private Thread worker;

	WorkerTask(Thread _worker)
	{
		worker = _worker;
	}

	public void run()
	{
	   worker.run();
	}
}
