/*
 * Starts the platform through PlatformProcess with a timer, a database factory, an H2 connector, a
 * sample database, a TCP server and the two RMI starters, then acts as an RMI client from the
 * test. It waits for a console line before any lookup, reads the sample table through iDBView,
 * then reads, changes and saves the TCP listener's settings through iParamEditor. The try closes
 * the platform at the end.
 */
package Main.Remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.rmi.Naming;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import JPlatform.PlatformProcess;
import Main.Remote.ParamModification.Common.client.SendableParameter;
import Main.Remote.ParamModification.Module.iParamEditor;
import Main.Remote.TableView.Common.client.tableName;
import Main.Remote.TableView.Module.iDBView;

/**
 * An RMI client on loopback against the platform's table viewer and parameter editor.
 */
public class RemoteViewAndEditorTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void clientReadsTablesAndEditsTheListenerPort() throws Exception {
		try (PlatformProcess platform = new PlatformProcess(tmp.getRoot(), "timer=Main.Classes.Util.CommonTimer\n"
				+ "factory=Main.Classes.DBConnectorFactory\nh2=Main.Classes.DBConnector.H2Connector\n"
				+ "sample=Main.Classes.SampleDatabase\ntcp=Main.Classes.nioTCPServer\n"
				+ "view=Main.Remote.TableView.Module.DBViewStarter\neditor=Main.Remote.ParamModification.Module.ParamEditorStarter\n",
				"[sampledb]\ndbtype=H2\n")) {
			// Lookups are made only after this text appears, so the RMI services are already
			// registered when the client looks for them.
			platform.waitFor("Supported commands", 1);

			iDBView view = (iDBView) Naming.lookup(iDBView.rmiPath);
			tableName[] tables = view.getTableNames();
			assertEquals(1, tables.length);
			// Tables are addressed as "module:internalName".
			String table = tables[0].getModule() + ":" + tables[0].getInternalTableName();
			assertEquals("AMOUNT", view.getColumns(table)[2].getName());
			assertEquals(2, view.getRowsCount(table, null));
			// Both calls sort by ID, and the last argument flips the order: false puts "two" first
			// and true puts "one" first, read from column 1 of the first row.
			assertEquals("two", view.getRows(table, 0, 2, null, "ID", false)[0][1]);
			assertEquals("one", view.getRows(table, 0, 2, null, "ID", true)[0][1]);

			iParamEditor editor = (iParamEditor) Naming.lookup(iParamEditor.rmiPath);
			// An empty prefix returns every key; the only one here belongs to the TCP listener.
			String[] keys = editor.getParameterKeys("");
			assertEquals(1, keys.length);
			SendableParameter[] listener = editor.getParametersForKey(keys[0]);
			assertEquals("127.0.0.1", listener[0].value);
			// The port must be the one PlatformProcess chose for the listener.
			assertEquals(Integer.toString(platform.port), listener[1].value);
			// A change is only stored for now and needs a restart to take effect; Save then writes
			// it to work/made.ini.
			assertEquals("Parameter set. Restart required.", editor.setParameter(keys[0] + ".ipaddress", "localhost"));
			assertEquals("Parameter set. Restart required.", editor.setParameter(keys[0] + ".port", 4321));
			assertEquals("Parameters saved", editor.Save());
			String ini = new String(Files.readAllBytes(new File(tmp.getRoot(), "work/made.ini").toPath()));
			// The saved ini writes entries as "key = value".
			assertTrue(ini, ini.contains("port = 4321") && ini.contains("ipaddress = localhost"));
		}
	}
}
