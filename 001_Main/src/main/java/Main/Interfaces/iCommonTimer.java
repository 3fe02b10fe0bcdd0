package Main.Interfaces;

import java.util.Calendar;

/**
 * Schedules callbacks on iTimerCallable objects, once, repeatedly or daily.
 */
public interface iCommonTimer  {

	/**
	 * This overload takes no name, and stopTimer finds a task only by name.
	 */
	public abstract void setTimer(iTimerCallable timerCallable, int replayInterval,
			 Calendar callTime, int delay);

	//Set timer
	public abstract void setTimer(iTimerCallable timerCallable, String timerName, int replayInterval,
			 Calendar callTime, int delay);

	//Set timer with extra parameter
	public abstract void setTimer(iTimerCallable timerCallable, String timerName, int replayInterval,
			 Calendar callTime, int delay,  int extra);
	
	/**
	 * Adds daily task 
	 * @param timerCallable	- object, that will be used as timercallable
	 * @param hour			- hour of a day when the task should be called (0-24)
	 * @param minute		- minute of an hour when the task should be called (0-59)
	 */
	public abstract void addDailyWork(iTimerCallable timerCallable, int hour, int minute);
	
	/**
	 * Stops the timer task
	 * @param timerName name of the task to stop
	 * @return	true if the task was stopped.
	 */
	public abstract boolean stopTimer(String timerName);

}
