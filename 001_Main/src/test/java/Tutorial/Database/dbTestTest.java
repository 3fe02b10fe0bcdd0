/*
 * Runs the database tutorial plugin in a child platform with a timer, the connector factory and
 * the H2 connector, once with a working dbtype and once with an unknown one, and returns what the
 * platform printed.
 */
package Tutorial.Database;

import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import JPlatform.PlatformProcess;

public class dbTestTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String run(String dbtype) throws Exception {
		try (PlatformProcess platform = new PlatformProcess(tmp.getRoot(), "timer=Main.Classes.Util.CommonTimer\n"
				+ "factory=Main.Classes.DBConnectorFactory\nh2=Main.Classes.DBConnector.H2Connector\n"
				+ "test=Tutorial.Database.dbTest\n", "[dbTest]\ndbtype=" + dbtype + "\n")) {
			// Sends an empty command line, after which the platform is expected to exit by itself;
			// only then is its whole output read.
			platform.command("");
			assertTrue(platform.ends());
			return platform.output();
		}
	}

	@Test
	public void tutorialInsertsAndPrintsItsRowThenExits() throws Exception {
		String out = run("H2");
		assertTrue(out, out.contains("---------dbTest----------\n1 - 2 - 1234567890123456789 - "));
	}

	@Test
	public void wrongDbtypeIsReported() throws Exception {
		String out = run("Nope");
		assertTrue(out, out.contains("Cannot load DB Connector (type Nope) for dbTest"));
	}
}
