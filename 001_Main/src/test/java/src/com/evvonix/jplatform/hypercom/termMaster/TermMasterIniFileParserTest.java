/*
 * Writes a TMMASTER.INI with three data-source sections, the last holding two Defs lines, and
 * checks what the parser returns for enabled and for disabled sources. The enabled list is
 * expected to be sorted by database name, so ALPHA comes before MAN even though MAN's section
 * comes first.
 */
package src.com.evvonix.jplatform.hypercom.termMaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TermMasterIniFileParserTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void readsEnabledAndDisabledSourcesSortedByName() throws Exception {
		File ini = tmp.newFile("TMMASTER.INI");
		Files.write(ini.toPath(), ("[Data Sources]\nData Source Count=3\n[1]\n"
				+ "Defs=Data Source=F:\\RunDir\\MAN_defs.cfg;MAN;dbf;F:\\RunDir\\MAN;Multiapplication=1;Enabled\n[2]\n"
				+ "Defs=F:\\RunDir\\OLD_defs.cfg;OLD;dbf;F:\\RunDir\\OLD;Disabled\n[3]\n"
				+ "Defs=F:\\RunDir\\ALPHA_defs.cfg;ALPHA;odbc;F:\\RunDir\\ALPHA;DSN_STRING=DSN=Alpha_odbc\\0UID=gm;Enabled\n"
				+ "Defs=F:\\RunDir\\NODSN_defs.cfg;NODSN;odbc;F:\\RunDir\\NODSN;Enabled\n").getBytes());
		TermMasterIniFileParser parser = new TermMasterIniFileParser(ini.getAbsolutePath());
		// Three Defs lines end in Enabled, but only two sources are expected, ALPHA and MAN;
		// NODSN, the second Defs line in section 3, is not among them.
		ArrayList<tmSingleDbFromIniFile> enabled = parser.readDatabases(true);
		assertEquals(2, enabled.size());
		assertEquals("ALPHA", enabled.get(0).getDbName());
		// With no SERVER in the DSN, the server name is the DSN's own name.
		assertEquals("Alpha_odbc", enabled.get(0).getServerName());
		assertEquals("gm", enabled.get(0).getUID());
		// MAN's entry begins with "Data Source=" and is expected to be flagged legacy, with its
		// defs path taken from after that prefix.
		assertTrue(enabled.get(1).isLegacy());
		assertEquals("F:\\RunDir\\MAN_defs.cfg", enabled.get(1).getDefsPath());
		assertTrue(enabled.get(1).isMultiApplication());
		ArrayList<tmSingleDbFromIniFile> disabled = parser.readDatabases(false);
		assertEquals("OLD", disabled.get(0).getDbName());
	}
}
