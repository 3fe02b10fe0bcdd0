/*
 * Writes a small SystemParameters.ini into a temporary folder, points a new PluginHolder at it
 * through an "inifile=" start argument, and starts a ParamStoragePluginProp on it before each
 * test. The tests read typed values with defaults, keep a section's key order, save changes and
 * read them back with a second instance, and send the whole configuration out as XML and back in.
 */
package Main.Classes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ParamStoragePluginPropTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File ini;
	private ParamStoragePluginProp param;

	@Before
	public void loadMadeIni() throws Exception {
		ini = tmp.newFile("SystemParameters.ini");
		// The keys are written as b before a, so the getKeysAndValues check can show that file
		// order is kept rather than sorted.
		Files.write(ini.toPath(), ("[pluginlist]\nb=Second\na=First\n\n"
				+ "[db]\nreconnect.delay=700\nlist=a,b,c\nflag=true\n").getBytes(StandardCharsets.UTF_8));
		PluginHolder holder = new PluginHolder();
		holder.setStartArguments(new String[] { "inifile=" + ini.getAbsolutePath() });
		param = new ParamStoragePluginProp();
		holder.addPlugin(param);
		param.Start(holder);
	}

	@Test
	public void readsKeysByTheirRules() {
		assertEquals(700, param.getKeyIntValue("db", "reconnect.delay", 0));
		assertEquals("a,b,c", param.getKeyValue("db", "list", null));
		assertTrue(param.getKeyBoolValue("db", "flag", false));
		assertEquals("dflt", param.getKeyValue("db", "absent", "dflt"));
		// A missing section falls back to the default just as a missing key does.
		assertEquals(5, param.getKeyIntValue("nosection", "absent", 5));
		assertArrayEquals(new String[][] { { "b", "Second" }, { "a", "First" } }, param.getKeysAndValues("pluginlist"));
		// An unknown section gives null, not an empty array.
		assertNull(param.getKeysAndValues("nosection"));
	}

	@Test
	public void saveWritesTheSameFile() throws Exception {
		param.setKeyIntValue("db", "reconnect.delay", 900);
		assertFalse(param.isKeyExist("newsection", "key"));
		param.setKeyValue("newsection", "key", "x,y");
		param.Save();

		ParamStoragePluginProp reread = new ParamStoragePluginProp();
		// The second instance is started from the holder that PluginHolderBase.getPluginHolder()
		// returns, so the asserts below pass only if Save wrote both the changed and the new key.
		reread.Start(PluginHolderBase.getPluginHolder());
		assertEquals(900, reread.getKeyIntValue("db", "reconnect.delay", 0));
		assertEquals("x,y", reread.getKeyValue("newsection", "key", null));
	}

	@Test
	public void configurationTravelsAsXmlAndIsSaved() throws Exception {
		byte[] xml = param.retriveConfigFileinXMLEx();
		// The only "700" in the ini is the reconnect.delay value, so the replacement changes just
		// that key.
		String changed = new String(xml, StandardCharsets.UTF_8).replace("700", "800");
		assertTrue(param.applyReceivedXMLFileEx(changed.getBytes(StandardCharsets.UTF_8)));
		assertEquals(800, param.getKeyIntValue("db", "reconnect.delay", 0));
		// Applying the XML also writes the file itself, not only the values held in memory.
		assertTrue(new String(Files.readAllBytes(ini.toPath()), StandardCharsets.UTF_8).contains("800"));

		// Input that is not XML is refused with false and leaves the earlier value of 800 in
		// place.
		assertFalse(param.applyReceivedXMLFileEx("not xml".getBytes(StandardCharsets.UTF_8)));
		assertEquals(800, param.getKeyIntValue("db", "reconnect.delay", 0));
	}
}
