package src.com.evvonix.jplatform.log;

import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.ThrowableInformation;

public class TraceOffPatternLayout extends PatternLayout {
	
	/*
	 * @see org.apache.log4j.Layout#ignoresThrowable()
	 */
	public boolean ignoresThrowable() {
		// Returning false tells log4j the layout handles throwables itself, so appenders do not
		// print the stack trace separately.
		return false;
	}

	/*
	 * Appends the throwable's message to the event message instead of the stack trace.
	 * @see org.apache.log4j.Layout#format(org.apache.log4j.spi.LoggingEvent)
	 */
	@Override
	public String format(LoggingEvent event)
	{
		ThrowableInformation thI = event.getThrowableInformation();
		if (thI != null)
		{

			Throwable throwable = thI.getThrowable();
			String throwableMessage = throwable.getMessage();
			int throwableMsgLength = 0;
			String normalMessage = event.getMessage().toString();

			LoggingEvent newEvent;


			if (throwableMessage != null
				&& (throwableMsgLength = throwableMessage.length()) > 0)
			{
				// The extra 2 characters make room for ": ".
				StringBuilder outputStringBuilder = new StringBuilder(
					normalMessage.length() + throwableMsgLength + 2);

				outputStringBuilder.append(normalMessage).append(": ").append(
					throwableMessage);

				// Passing a null throwable drops the stack trace and keeps only its message.
				newEvent = withMessage(event, outputStringBuilder.toString());
			}
			else
			{
				// With a null or empty throwable message, only the event message is kept and the
				// throwable is still dropped.
				newEvent = withMessage(event, normalMessage);
			}
			String str = super.format(newEvent);
			return str;
		}
		return super.format(event);
	}

	/**
	 * A copy of the event with another message and no throwable; time, thread, NDC, location and
	 * properties (MDC, "count") stay.
	 */
	private static LoggingEvent withMessage(LoggingEvent event, String message)
	{
		return new LoggingEvent(event.getFQNOfLoggerClass(), event.getLogger(), event.getTimeStamp(),
			event.getLevel(), message, event.getThreadName(), null, event.getNDC(),
			event.getLocationInformation(), event.getProperties());
	}
}
