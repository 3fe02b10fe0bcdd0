package Main.Classes.Util;

import Main.Classes.BasePlugin;
import Main.Interfaces.iCommonTimer;
import Main.Interfaces.iPluginHolder;
import Main.Interfaces.iTimerCallable;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

/**
 * Common timer for processing periodic works.
 */
public class CommonTimer extends BasePlugin implements iCommonTimer {
    private static final Logger Log4 = Logger.getLogger(CommonTimer.class);

    // ------------------------------------------
    private class ParamOfTimers implements iWorkParameters {
	iTimerCallable point = null;
	int flag_iteration = 0;
	Calendar dateTime = null;
	int interval = 0;
	int intervalUnits = Calendar.MINUTE; // 12
	private String id = null;

	ParamOfTimers(iTimerCallable workObject, String id, int flag_iteration, Calendar dateTime,
			int interval, int intervalUnits) {
	    this.point = workObject;
	    this.flag_iteration = flag_iteration;
	    this.dateTime = dateTime;
	    this.interval = interval;
	    this.id = id;
	    this.intervalUnits = intervalUnits;
	}

	public iTimerCallable getPoint() {
	    return point;
	}

	public Calendar getTime() {
	    return dateTime;
	}

	@Override
	public boolean setNextIterationTime() {
	    // Adds at least one interval and skips every period already missed, so a long stall yields
	    // one run, not a burst. A non-positive interval leaves the time as it is.
	    do {
		dateTime.add(intervalUnits, interval);
	    } while (interval > 0 && dateTime.getTimeInMillis() < System.currentTimeMillis());
	    if (flag_iteration == 0) {
		return false;
	    } else {
		if (flag_iteration > 0) {
		    flag_iteration--;
		}
		return true;
	    }
	}

	@Override
	public boolean isItTimeToDoWork(Calendar time) {
	    // Strictly before: a time equal to dateTime is not yet due. DailyWork uses <= instead.
	    if (dateTime.before(time)) {
		return true;
	    } else {
		return false;
	    }
	}

	@Override
	public String getID() {
	    return id;
	}

    }

    private class DailyWork implements iWorkParameters {
	iTimerCallable point = null;
	Calendar dateTime;
	String id = null;

	/**
	 * Scheduled for today at hour:minute, with seconds zeroed. If that moment has already come, it
	 * moves to the next day. Its id is null, so stopTimer never matches it.
	 */
	DailyWork(iTimerCallable workObject, int hour, int minute) {
	    this.point = workObject;
	    this.id = null;
	    this.dateTime = Calendar.getInstance();
	    dateTime.set(Calendar.HOUR_OF_DAY, hour);
	    dateTime.set(Calendar.MINUTE, minute);
	    dateTime.set(Calendar.SECOND, 0);
	    if (isItTimeToDoWork(Calendar.getInstance())) {
		setNextIterationTime();
	    }
	}

	public iTimerCallable getPoint() {
	    return point;
	}

	public Calendar getTime() {
	    return dateTime;
	}

	@Override
	public boolean setNextIterationTime() {
	    do {
		dateTime.add(Calendar.DAY_OF_MONTH, 1);
	    } while (dateTime.getTimeInMillis() < System.currentTimeMillis());
	    // Always true, so daily work is never removed by timerFunction.
	    return true;
	}

	@Override
	public boolean isItTimeToDoWork(Calendar time) {
	    if (dateTime.compareTo(time) <= 0) {
		return true;
	    } else {
		return false;
	    }
	}

	@Override
	public String getID() {
	    return id;
	}
    }

    // ------------------------------------------
    /** Timer for whole component */
    private Timer oTimer = null;
    /** List that contains objects to make */
    private LinkedHashMap<iTimerCallable, iWorkParameters> timerList = new LinkedHashMap<iTimerCallable, iWorkParameters>();
    /** Currently working objects list. */
    private volatile HashSet<iWorkParameters> workingList = new HashSet<iWorkParameters>();
    /** List of timers that will be added after work. Uses for synchronization */
    private LinkedHashMap<iTimerCallable, iWorkParameters> addAfterWork = new LinkedHashMap<iTimerCallable, iWorkParameters>();
    /** List of timers that will be removed after work repetition. */
    private LinkedList<String> removeAfterWork = new LinkedList<String>();

    /** Used for synchronisation while using timerList. */
    private ReentrantLock MainLock = new ReentrantLock();

    @Override
    public void setTimer(iTimerCallable workObject, int flag_iteration, Calendar dateTime, int interval) {
	// Without an explicit ID, workObject.toString() is used, which stopTimer must then match.
	setTimer(workObject, workObject.toString(), flag_iteration, dateTime, interval);
    }

    @Override
    public void setTimer(iTimerCallable workObject, String ID, int flag_iteration, Calendar dateTime,
	    int interval) {
	setTimer(workObject, ID, flag_iteration, dateTime, interval, Calendar.MINUTE);
    }

    @Override
    public void setTimer(iTimerCallable workObject, String ID, int flag_iteration, Calendar dateTime,
	    int interval, int intervalUnits) {
	iWorkParameters timer = null;
	// Check timer object and create it.
	try {
	    if (workObject == null) {
		// Thrown and caught right here, so a null work object is only logged and ignored.
		throw new NullPointerException("Timer work object is " + null + ". Work ignored.");
	    }
	    timer = new ParamOfTimers(workObject, ID, flag_iteration, dateTime, interval,
		    intervalUnits);
	} catch (NullPointerException e) {
	    Log4.error("Error setting timer " + ID, e);
	    return;
	}
	// Ok. Adding the timer
	addTimer(workObject, timer);
	if ((ID != null) && Log4.isDebugEnabled()) {
	    Log4.debug("Timer " + ID + " added");
	}
    }

    @Override
    public void addDailyWork(iTimerCallable workObject, int hour, int minute) {
	iWorkParameters timer = null;
	// Check timer object and create it.
	try {
	    if (workObject == null) {
		throw new NullPointerException("Timer work object is " + null + ". Work ignored.");
	    }
	    Log4.trace(String.format("Add timer %s at %d:%d", workObject.getClass().getName(), hour,
		    minute));
	    timer = new DailyWork(workObject, hour, minute);
	} catch (NullPointerException e) {
	    Log4.error("Error adding timer daily work", e);
	    return;
	}
	// Ok. Adding the timer
	addTimer(workObject, timer);
    }

    /**
     * During a timer pass the timer waits in addAfterWork, which the pass moves into timerList
     * when it ends.
     */
    private void addTimer(iTimerCallable workObject, iWorkParameters timer) {
	if (!MainLock.tryLock()) {
	    synchronized (addAfterWork) {
		addAfterWork.put(workObject, timer);
	    }
	} else {
	    try {
		timerList.put(workObject, timer);
	    } finally {
		MainLock.unlock();
	    }
	}
    }

    @Override
    public void Start(iPluginHolder ph) throws Exception {
	super.Start(ph);
	createTimer();
    }

    @Override
    public void Stop() {
	if (oTimer != null) {
	    oTimer.cancel();
	    oTimer = null;
	}
	timerList.clear();
	addAfterWork.clear();
	workingList.clear();
	super.Stop();
    }

    public void createTimer() {
	// The first run is immediate, then every 10000 ms on this single timer thread.
	oTimer = new Timer("JPlatform-CommonTimer");
	// 10 seconds
	oTimer.schedule(new TimerTask() {
	    @Override
	    public void run() {
		try {
		    Thread.currentThread().setName("CommonTimer");
		} catch (Exception e) {
		    Log4.error("Fail to change common timer name", e);
		}
		// make asynchronous execution of timer actions
		try {
		    // Locks the TimerTask itself. Only this task uses that monitor.
		    synchronized (this) {
			timerFunction();
		    }
		} catch (Exception e) {
		    Log4.error("Fail to execute scheduled task", e);
		}
	    }
	}, 0, 10000);
    }

    private void timerFunction() {
	MainLock.lock();
	try {
	    Calendar now = Calendar.getInstance();
	    for (Iterator<iTimerCallable> iterator = timerList.keySet().iterator(); iterator.hasNext();) {
		iTimerCallable work = iterator.next();
		final iWorkParameters timer = timerList.get(work);
		// A timer still running from the previous tick is skipped without advancing its time, so
		// it is checked again on the next tick.
		boolean inProcess;
		synchronized (workingList) {
		    inProcess = workingList.contains(timer);
		}
		if (inProcess) {
		    Log4.debug("Timer " + timer.getID() + " already in process. Skipped.");
		    continue;
		}
		try {
		    if (timer.isItTimeToDoWork(now)) {
			Log4.trace("Check timer " + timer.getPoint().getClass().getName());
			// gets new time and
			// notify whether the timer needs to be
			// executed again
			if (timer.setNextIterationTime()) {
			    Log4.trace("Next planned time - " + timer.getTime().getTime());
			    // Each run gets its own thread, so slow work does not delay other timers.
			    // workingList is updated from that thread.
			    Thread t = new Thread() {
				public void run() {
				    synchronized (workingList) {
					workingList.add(timer);
				    }
				    try {
					timer.getPoint().startProcess();
				    } catch (Exception e) {
					Log4.error(timer.getID() + " timer failed.", e);
				    }
				    synchronized (workingList) {
					workingList.remove(timer);
				    }
				    return;
				}
			    };
			    t.start();
			} else {
			    // Removed through the iterator so the ongoing iteration stays valid.
			    iterator.remove();
			}
		    }
		} catch (Exception e) {
		    Log4.warn("Cannot perform timer work", e);
		}
	    }
	    synchronized (addAfterWork) {
		timerList.putAll(addAfterWork);
		addAfterWork.clear();
	    }
	} catch (Exception e) {
	    Log4.error("Error perform general timer work", e);
	} finally {
	    MainLock.unlock();
	}
	// Runs after unlock, so stopTimer applies these removals instead of queueing them again. The
	// queue is drained last-in first.
	while (true) {
	    String removeId;
	    synchronized (removeAfterWork) {
		removeId = removeAfterWork.pollLast();
	    }
	    if (removeId == null) {
		break;
	    }
	    stopTimer(removeId);
	}
    }

    @Override
    public boolean stopTimer(String id) {
	if (id == null) {
	    return false;
	}
	// During a timer pass the ID is only queued and false is returned, even if the timer is
	// removed afterwards.
	if (!MainLock.tryLock()) {
	    synchronized (removeAfterWork) {
		removeAfterWork.add(id);
	    }
	    return false;
	}
	try {
	    for (Iterator<iWorkParameters> it = timerList.values().iterator(); it.hasNext();) {
		try {
		    // Only the first timer with this ID is removed. Entries with a null ID throw and are
		    // skipped by the catch.
		    if (it.next().getID().compareTo(id) == 0) {
			it.remove();
			Log4.info("Timer " + id + " was stoped");
			return true;
		    }
		} catch (NullPointerException npe) {
		}
	    }
	} finally {
	    MainLock.unlock();
	}
	return false;
    }

    @Override
    public int getPriority() {
	return 5;
    }

    @Override
    public String getShortName() {
	return "Scheduler";
    }

    /**
     * Class for working with parameters of code to perform by timer. It can be
     * either a one-time work and periodic.
     */
    private interface iWorkParameters {
	public iTimerCallable getPoint();

	/**
	 * Get next time to make work.
	 * 
	 * @return next time to make work.
	 */
	public Calendar getTime();

	/**
	 * Set next iteration time for timer.
	 * 
	 * @return true if new iteration time was successfully modified and false
	 *         in case when there is no more work to do by this timer.
	 */
	public boolean setNextIterationTime();

	/**
	 * Check the time. Determines whether it is time to work for a given
	 * time.
	 * 
	 * @param time
	 *            - the time to check.
	 * @return true if it is time to work or false otherwise.
	 */
	public boolean isItTimeToDoWork(Calendar time);

	/**
	 * Get ID of worker.
	 * 
	 * @return ID of worker.
	 */
	public String getID();
    }
}
