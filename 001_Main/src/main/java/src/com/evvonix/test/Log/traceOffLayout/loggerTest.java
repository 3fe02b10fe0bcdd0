/*
 * Sends one sample of each log4j level, some with exceptions, then a Trace byte dump and three
 * StateHolderWrap messages, prints a format example and exits.
 */
package src.com.evvonix.test.Log.traceOffLayout;

import Main.Classes.Util.StateHolder;
import Main.Classes.Util.StateHolderContext;

import org.apache.log4j.Logger;

import src.com.evvonix.jplatform.log.StateHolderWrap;
import src.com.evvonix.jplatform.log.Trace;

public class loggerTest
{

	private static final Logger Log4 = Logger.getLogger(loggerTest.class);

	public static void main(String[] args)
	{
		 Log4.fatal("My Test string", new Exception("My Own Test Exception msg"));
		 Log4.error("My Test string 2", new Exception("My Own Test Exception msg"));
		 Log4.warn("My Test string 3");
		 Log4.info("info text");
		 Log4.trace("trace message");
		 Log4.debug("debug message", new Exception("debug exception"));
		 // The 46 bytes dump as two full 16-byte hex lines plus a third line of 14 bytes, padded
		 // so its ASCII column stays aligned.
		 Log4.debug(new Trace("trace message", "12345678901234567890abcdefghijklmnopqrstuvwxyz".getBytes()));
		 StateHolder state = new StateHolder(new StateHolderContext("comm context", "protocol (TPDU)", "forward context"), false, null);
		 state.SetVar("savedVar", "savedVarValue");
		 Log4.debug(new StateHolderWrap(state, "Test for 'single quote'"));
		 Log4.debug(new StateHolderWrap(state, "Test for \"double quote\"",
		 "savedVar"));
		 state.SetVar("TID", "12345678");
		 state.SetVar("context", "testContext");
		 state.SetVar("session", 10);
		 // These names match the three variables set just above on the same state.
		 String[] arr = {"TID", "context", "session"};
		 Log4.debug(new StateHolderWrap(state, "string 2", arr));
		 // Positional indexes reuse arguments, so this prints "Test a a a b b a a c".
		 System.out.println(String.format("Test %1$s %1$s %1$s %2$s %2$s %1$s %1$s %3$s", "a", "b", "c"));
		 System.exit(0);

	}
	
	}
