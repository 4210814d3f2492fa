package torriLor;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Starts itself on its own Timer when built, ticking every 300 ms, and pushes the wall-clock time
 * into InfoPanel.
 */
final class ClockTask extends TimerTask
{
	private Timer timer = new Timer();

	public ClockTask()
	{
		timer.schedule(this, 0, 300);
	}
	
	public final void run()
	{
		Calendar calendar = Calendar.getInstance();

		// Format time.

		String timeText = "";
		
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		
		int minutes = calendar.get(Calendar.MINUTE);
		int seconds = calendar.get(Calendar.SECOND);

		if (hour < 10)
			timeText += "0";

		timeText += hour + ":";
			
		if (minutes < 10)
			timeText += "0";
			
		timeText += minutes + ":";
			
		if (seconds < 10)
			timeText += "0";
			
		timeText += seconds;

		// Runs on the timer thread; InfoPanel sets its instance before it starts this clock.
		InfoPanel.getInstance().setTimeText(timeText);
	}
}
