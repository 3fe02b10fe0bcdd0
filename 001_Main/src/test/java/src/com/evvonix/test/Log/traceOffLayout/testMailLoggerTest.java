/*
 * Runs the two log samples as child JVMs pointed at a log4j.properties written for each test. The
 * mail test lists a free but unanswered port as SMTP1 and a GreenMail sink as SMTP2, then waits
 * for two mails: the first error at once without its exception text, and later a second with a
 * count of 2 and the exception message. The console test checks that the layout prints the
 * throwable's message but no stack frames, and checks Trace.toString on a slice of a byte array.
 */
package src.com.evvonix.test.Log.traceOffLayout;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import javax.mail.internet.MimeMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import src.com.evvonix.jplatform.log.Trace;

/**
 * The mail logging sample against an SMTP sink on loopback, reached through the reserve server
 * because the primary one does not answer.
 */
public class testMailLoggerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Binds port 0 to learn a free port, then closes it, so nothing is listening there afterwards.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket free = new ServerSocket(0)) {
			return free.getLocalPort();
		}
	}

	@Test
	public void firstMailAtOnceRepeatsMergedWithTheirCountOnTheInterval() throws Exception {
		GreenMail sink = new GreenMail(new ServerSetup(freePort(), "127.0.0.1", "smtp"));
		sink.start();
		File config = tmp.newFile("log4j.properties");
		Files.write(config.toPath(), ("log4j.rootLogger=ERROR, mail\n"
				+ "log4j.appender.mail=src.com.evvonix.jplatform.log.EmailAppender\n"
				+ "log4j.appender.mail.SMTP1Host=127.0.0.1\nlog4j.appender.mail.SMTP1Port=" + freePort() + "\n"
				+ "log4j.appender.mail.SMTP2Host=127.0.0.1\nlog4j.appender.mail.SMTP2Port=" + sink.getSmtp().getPort() + "\n"
				+ "log4j.appender.mail.From=platform@localhost\nlog4j.appender.mail.To=admin@localhost\n"
				+ "log4j.appender.mail.Subject=Platform errors\nlog4j.appender.mail.BufferSize=100\n"
				+ "log4j.appender.mail.layout=src.com.evvonix.jplatform.log.TraceOffPatternLayout\n"
				+ "log4j.appender.mail.layout.ConversionPattern=[%t] %X{count}x %m%n\n").getBytes());
		Process sample = new ProcessBuilder("java", "-Dlog4j.configuration=" + config.toURI(), "-cp",
				System.getProperty("java.class.path"), "src.com.evvonix.test.Log.traceOffLayout.testMailLogger")
				.redirectErrorStream(true).redirectOutput(tmp.newFile()).start();
		try {
			assertTrue(sink.waitForIncomingEmail(20000, 1));
			MimeMessage[] mails = sink.getReceivedMessages();
			String first = GreenMailUtil.getBody(mails[0]);
			assertTrue(first, first.contains("[main] 1x error message") && !first.contains("Exception message"));

			// Waits up to 75 seconds for the second mail, so the repeat interval must be shorter
			// than that.
			assertTrue(sink.waitForIncomingEmail(75000, 2));
			String second = GreenMailUtil.getBody(sink.getReceivedMessages()[1]);
			assertTrue(second, second.contains("[main] 2x error message: Exception message"));
		} finally {
			// Kills the sample in finally so it does not outlive the test when an assertion fails.
			sample.destroyForcibly();
			sink.stop();
		}
	}

	@Test
	public void loggerSampleWritesTracesOffLayoutAndStateHolders() throws Exception {
		File config = tmp.newFile("console.properties");
		Files.write(config.toPath(), ("log4j.rootLogger=ALL, c\nlog4j.appender.c=org.apache.log4j.ConsoleAppender\n"
				+ "log4j.appender.c.layout=src.com.evvonix.jplatform.log.TraceOffPatternLayout\n"
				+ "log4j.appender.c.layout.ConversionPattern=%p %m%n\n").getBytes());
		Process sample = new ProcessBuilder("java", "-Dlog4j.configuration=" + config.toURI(), "-cp",
				System.getProperty("java.class.path"), "src.com.evvonix.test.Log.traceOffLayout.loggerTest")
				.redirectErrorStream(true).start();
		String out = new String(sample.getInputStream().readAllBytes());
		// Stack frames print as a tab followed by "at ", so none may appear in the output.
		assertTrue(out, out.contains("FATAL My Test string: My Own Test Exception msg") && !out.contains("\tat "));
		assertTrue(out, out.contains("Test a a a b b a a c"));
		// Offset 4 and length 8 over "0123456789AB" select "456789AB", which the string form is
		// expected to contain.
		String part = new Trace("part", "0123456789AB".getBytes(), 4, 8).toString();
		assertTrue(part, part.contains(" 456789AB"));
	}
}
