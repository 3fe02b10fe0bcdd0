package JPlatform;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The platform started the way its users start it: JPlatform.Loader in its own process, from a
 * folder holding a made ini and the shipped log4j.properties, with a free port for nioTCPServer.
 */
public class PlatformProcess implements AutoCloseable {
	public final int port;
	public final Process process;
	private final StringBuffer output = new StringBuffer();

	/**
	 * @param sections ini text after [pluginlist] and [tcpprovider], "PORT" standing for the port
	 */
	public PlatformProcess(File dir, String plugins, String sections, String... arguments) throws IOException {
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		Files.write(new File(dir, "made.ini").toPath(), ("[pluginlist]\n" + plugins + "\n"
				+ "[tcpprovider]\nport=" + port + "\nipaddress=127.0.0.1\n\n" + sections)
				.replace("PORT", Integer.toString(port)).getBytes(StandardCharsets.UTF_8));
		Files.copy(Paths.get("log4j.properties"), new File(dir, "log4j.properties").toPath());
		List<String> command = new ArrayList<String>(Arrays.asList("java", "-cp", System.getProperty("java.class.path"),
				"JPlatform.Loader", "inifile=made.ini", "workpathfull=" + new File(dir, "work").getAbsolutePath()));
		command.addAll(Arrays.asList(arguments));
		process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				for (String line; (line = in.readLine()) != null;)
					output.append(line).append('\n');
			} catch (IOException e) {
			}
		});
		reader.setDaemon(true);
		reader.start();
	}

	public String output() {
		return output.toString();
	}

	public void command(String line) throws IOException {
		process.getOutputStream().write((line + "\n").getBytes());
		process.getOutputStream().flush();
	}

	/** Waits until the output holds text the given number of times. */
	public void waitFor(String text, int times) throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			String s = output();
			int count = 0;
			for (int at = s.indexOf(text); at >= 0; at = s.indexOf(text, at + 1))
				count++;
			if (count >= times)
				return;
			Thread.sleep(100);
		}
		throw new AssertionError("no \"" + text + "\" in:\n" + output);
	}

	public boolean ends() throws InterruptedException {
		return process.waitFor(20, TimeUnit.SECONDS);
	}

	@Override
	public void close() {
		process.destroyForcibly();
	}
}
