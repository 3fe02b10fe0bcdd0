/*
 * Builds an update jar holding version.txt ("2.0") and a 3 MiB lib/app.dat, and serves it from the
 * JDK's HttpServer on loopback. A separate platform process, running only the Updater plugin, is
 * scheduled through its [UPDATER] section for the next minute. It should fetch the jar into
 * Received/update.jar and then shut down. Tools.Updater.src.Updater then runs in the same folder
 * over older files. It installs the new files, copies the old ones to Backup/<old version> and the
 * new ones to Updates/<new version>. Two more tests check that version numbers are compared number
 * by number and that an empty schedule section is reported.
 */
package Main.Classes;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import JPlatform.PlatformProcess;

/**
 * The update: the platform's Updater fetches a jar from an HTTP server at its [UPDATER] time and
 * checks it, then Tools.Updater installs it over the current files, keeping a backup.
 */
public class UpdaterTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void fetchesChecksAndInstallsAnUpdateWithBackup() throws Exception {
		// 3 MiB of the byte 'n', compared byte for byte after installing, so a truncated copy of
		// the large entry fails the test.
		byte[] big = new byte[3 * 1024 * 1024];
		Arrays.fill(big, (byte) 'n');
		File jar = tmp.newFile("served.jar");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), new Manifest())) {
			out.putNextEntry(new JarEntry("version.txt"));
			out.write("2.0".getBytes());
			out.putNextEntry(new JarEntry("lib/app.dat"));
			out.write(big);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/update.jar", exchange -> {
			// The length sent in the headers is the jar's size, so the client knows when the body
			// ends; close() finishes the exchange.
			exchange.sendResponseHeaders(200, jar.length());
			Files.copy(jar.toPath(), exchange.getResponseBody());
			exchange.close();
		});
		server.start();
		File dir = tmp.newFolder("terminal");
		// One minute ahead, with rollover handled by Calendar.add: at 23:59 on the 31st, for
		// example, DAY becomes 1, HOUR 0 and MINUTE 0.
		Calendar at = Calendar.getInstance();
		at.add(Calendar.MINUTE, 1);
		try (PlatformProcess platform = new PlatformProcess(dir, "updater=Main.Classes.Updater",
				"[UPDATER]\nDAY=" + at.get(Calendar.DAY_OF_MONTH) + "\nHOUR=" + at.get(Calendar.HOUR_OF_DAY)
						+ "\nMINUTE=" + at.get(Calendar.MINUTE) + "\nURL=http://127.0.0.1:"
						+ server.getAddress().getPort() + "/update.jar\n")) {
			// The scheduled minute can be up to a minute away and the fetch comes after it, so the
			// wait is generous; the platform output is the failure message.
			assertTrue(platform.output(), platform.process.waitFor(100, TimeUnit.SECONDS));
			assertTrue(platform.output(), platform.output().contains("Updater - system received shut down request"));
		} finally {
			server.stop(0);
		}
		// The fetched file must match the served jar exactly.
		assertArrayEquals(Files.readAllBytes(jar.toPath()), Files.readAllBytes(new File(dir, "Received/update.jar").toPath()));

		// The install being replaced is version 1.0 with an "old" lib/app.dat.
		Files.write(new File(dir, "version.txt").toPath(), "1.0".getBytes());
		new File(dir, "lib").mkdir();
		Files.write(new File(dir, "lib/app.dat").toPath(), "old".getBytes());
		Process install = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "Tools.Updater.src.Updater")
				.directory(dir).redirectErrorStream(true).start();
		assertTrue(install.waitFor(60, TimeUnit.SECONDS));
		assertArrayEquals(big, Files.readAllBytes(new File(dir, "lib/app.dat").toPath()));
		// The backup folder is named after the old version.txt value and the Updates folder after
		// the new one.
		assertEquals("old", new String(Files.readAllBytes(new File(dir, "Backup/1.0/lib/app.dat").toPath())));
		assertArrayEquals(big, Files.readAllBytes(new File(dir, "Updates/2.0/lib/app.dat").toPath()));
	}

	@Test
	public void installerComparesVersionsNumberByNumber() throws Exception {
		File dir = tmp.newFolder("terminal");
		new File(dir, "Received").mkdir();
		// Received/update.jar is written directly here, so no server or platform is needed.
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(new File(dir, "Received/update.jar")), new Manifest())) {
			out.putNextEntry(new JarEntry("version.txt"));
			out.write("1.10".getBytes());
			out.putNextEntry(new JarEntry("app.dat"));
			out.write("new".getBytes());
		}
		// As text, "1.10" sorts before "1.9", but as numbers 10 is greater than 9, so the file is
		// replaced only if the installer compares the parts as numbers.
		Files.write(new File(dir, "version.txt").toPath(), "1.9".getBytes());
		Process install = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "Tools.Updater.src.Updater")
				.directory(dir).redirectErrorStream(true).start();
		assertTrue(install.waitFor(60, TimeUnit.SECONDS));
		assertEquals("new", new String(Files.readAllBytes(new File(dir, "app.dat").toPath())));
	}

	@Test
	public void missingScheduleIsReported() throws Exception {
		try (PlatformProcess platform = new PlatformProcess(tmp.getRoot(), "updater=Main.Classes.Updater", "")) {
			// With no [UPDATER] values set, scheduling fails and the platform prints this message.
			platform.waitFor("Error in updater scheduled task", 1);
		}
	}
}
