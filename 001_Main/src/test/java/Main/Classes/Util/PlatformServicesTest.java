/*
 * Starts the platform in-process from ini text, fetches one plugin from the returned PluginHolder
 * by interface name and checks the service it gives: the timer, the version banner and message
 * translation. start stores the holder in a field so that the @After method can stop it even when
 * an assertion fails. Each test makes its own holder and temporary folder.
 */
package Main.Classes.Util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import JPlatform.PlatformInProcess;
import Main.Classes.Messages;
import Main.Classes.PluginHolder;
import Main.Interfaces.iCommonTimer;
import Main.Interfaces.iMessages;

/**
 * Services that plugins call through the holder, started by the platform from a made ini.
 */
public class PlatformServicesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private PluginHolder holder;

	/**
	 * Assigns and returns in one expression, so the cleanup method sees the holder.
	 */
	private PluginHolder start(String ini) throws Exception {
		return holder = PlatformInProcess.start(tmp.getRoot(), ini);
	}

	@After
	public void stop() {
		// The holder is still null when start threw before it returned.
		if (holder != null)
			holder.Stop();
	}

	@Test
	public void timerRunsOneShotRepeatingAndDailyJobs() throws Exception {
		iCommonTimer timer = (iCommonTimer) start("[pluginlist]\ntimer=Main.Classes.Util.CommonTimer\n")
				.GetFirstObjByInterface("iCommonTimer", "test");
		AtomicInteger once = new AtomicInteger(), repeated = new AtomicInteger(), daily = new AtomicInteger(),
				noInterval = new AtomicInteger();
		Calendar past = Calendar.getInstance();
		// One second in the past, so the one-shot and repeating jobs are due as soon as they are
		// set.
		past.add(Calendar.SECOND, -1);
		// the iteration flag counts runs: 1 runs once, -1 for ever
		timer.setTimer(once::incrementAndGet, "once", 1, (Calendar) past.clone(), 1, Calendar.SECOND);
		// Each job gets its own clone, so a change to one job's start time cannot reach another
		// job.
		timer.setTimer(repeated::incrementAndGet, "repeated", -1, (Calendar) past.clone(), 1, Calendar.SECOND);
		// With an interval of 0 and a single iteration, the job is expected to run exactly once.
		timer.setTimer(noInterval::incrementAndGet, "no interval", 1, (Calendar) past.clone(), 0, Calendar.SECOND);
		Calendar nextMinute = Calendar.getInstance();
		nextMinute.add(Calendar.MINUTE, 1);
		// Calendar rolls 23:59 over to 00:00, so the daily time is always one minute ahead of now.
		timer.addDailyWork(daily::incrementAndGet, nextMinute.get(Calendar.HOUR_OF_DAY), nextMinute.get(Calendar.MINUTE));
		// Polls for up to 80 seconds, more than the at most 60 seconds until the next minute, and
		// stops as soon as the daily job has run.
		for (int i = 0; i < 80 && daily.get() == 0; i++)
			Thread.sleep(1000);
		assertEquals(1, daily.get());
		assertEquals(1, once.get());
		assertEquals(1, noInterval.get());
		// A job repeating every second across that wait must have run at least twice.
		assertTrue(repeated.get() >= 2);
	}

	@Test
	public void versionBannerCentresTheIniTitle() throws Exception {
		start("[pluginlist]\nversion=Main.Classes.Util.Version\n\n[Version]\ntitle=Payment Platform 2.1\n");
		String banner = Version.getVersion();
		// "Payment Platform 2.1" is 20 characters, and the banner must put exactly 18 spaces
		// before it between the two "\n\r" pairs.
		assertTrue(banner, banner.contains("\n\r" + " ".repeat(18) + "Payment Platform 2.1\n\r"));
	}

	@Test
	public void messagesTranslateFromBundlesInTheirOwnEncodings() throws Exception {
		File lang = tmp.newFolder("lang");
		// Each bundle is written in the charset its own Encoding key names, so the reader must
		// honour that key rather than one fixed charset.
		Files.write(new File(lang, "messages_ru.properties").toPath(),
				"LanguageName=\u0420\u0443\u0441\u0441\u043a\u0438\u0439\nEncoding=windows-1251\nHello=\u041f\u0440\u0438\u0432\u0435\u0442\n".getBytes("windows-1251"));
		Files.write(new File(lang, "messages_de.properties").toPath(),
				"LanguageName=Deutsch\nEncoding=UTF-8\nHello=Gr\u00fc\u00dfe\n".getBytes("UTF-8"));
		iMessages messages = (iMessages) start("[pluginlist]\nmessages=Main.Classes.Messages\n\n[messages]\nfile=messages\nstoragepath="
				+ lang.getAbsolutePath() + "\nlanguage=ru\n").GetFirstObjByInterface("iMessages", "test");
		assertEquals("\u041f\u0440\u0438\u0432\u0435\u0442", messages.getString("Hello"));
		// A missing key comes back as the key followed by "(not translated)".
		assertEquals("Absent(not translated)", messages.getString("Absent"));
		assertTrue(messages.getLanguages().containsAll(java.util.List.of("\u0420\u0443\u0441\u0441\u043a\u0438\u0439", "Deutsch")));
		// Maps a language's display name back to its language code.
		assertEquals("ru", messages.getLanguageStandart("\u0420\u0443\u0441\u0441\u043a\u0438\u0439"));
		((Messages) messages).init("messages", lang.getAbsolutePath(), "de");
		// After init with "de", the UTF-8 bundle answers instead.
		assertEquals("Gr\u00fc\u00dfe", messages.getString("Hello"));
	}
}
