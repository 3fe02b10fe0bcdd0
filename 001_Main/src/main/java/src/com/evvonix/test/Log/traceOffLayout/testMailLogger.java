/*
 * Logs a burst of error events, several with identical message and exception text, and some
 * wrapped StateHolder messages before and after a context change, then keeps the process alive so
 * delayed notifications can still be sent.
 */
package src.com.evvonix.test.Log.traceOffLayout;

import Main.Classes.Util.StateHolder;
import Main.Classes.Util.StateHolderContext;

import org.apache.log4j.Logger;

import src.com.evvonix.jplatform.log.StateHolderWrap;

/**
 * A test of delayed email-notifications
 */
public class testMailLogger
{
	private static final Logger Log4 = Logger.getLogger(testMailLogger.class);

	public static void main(String[] args)
	{
		Log4.error("error message");
		Log4.error("error message", new Exception("Exception message"));
		Log4.error("error message", new Exception("Other exception message"));
		// An exception with no message, placed among otherwise identical error events.
		Log4.error("error message", new Exception());
		Log4.error("error message", new Exception("Exception message"));

		StateHolderContext context =
			new StateHolderContext("communication context",
				"protocol context", "forward context");
		StateHolder state = new StateHolder(context, false, null);

		Log4.error(new StateHolderWrap(state, "Additional message:"),
			new Exception("Exception message"));
		Log4.error(new StateHolderWrap(state, "Additional message:"),
			new Exception("Exception message"));

		context.setCommunicationContext("other communication context");
		// The changed context is set back on the state, so the third wrapped event is logged after
		// the communication context changed.
		state.setContext(context);
		Log4.error(new StateHolderWrap(state, "Additional message:"),
			new Exception("Exception message"));
		
		System.out.println("Waiting for email-notification sending. Stop the program after email recieving");
		// keep the process running until it is stopped by hand
		while(true)
			try
			{
				Thread.sleep(1000);
			} 
			catch (InterruptedException e)
			{
				// An interruption is only printed and the loop goes on, so the process ends only
				// when stopped from outside.
				e.printStackTrace();
			}
		
	}
}
