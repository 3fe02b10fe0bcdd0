package Main.Classes;

import Main.Classes.Util.FieldDescrDouble;
import Main.Classes.Util.FieldDescrInt;
import Main.Classes.Util.FieldDescrVarChar;
import Main.Classes.Util.TableDescr;
import Main.Interfaces.iFieldDescr;
import Main.Interfaces.iPluginHolder;
import Main.Interfaces.iTableDescr;
import Main.Remote.TableView.Common.client.tableName;

/**
 * A caller's database plugin: its ini section is "sampledb", its table SAMPLE starts with two
 * rows, and the AMOUNT column is described only when withAmount is set.
 */
public class SampleDatabase extends DatabaseServices {
	static boolean withAmount = true;

	@Override
	public void Start(iPluginHolder ph) throws Exception {
		super.Start(ph);
		ConnectToDB();
	}

	@Override
	public String getDatabaseName() {
		return "sampledb";
	}

	@Override
	public String getShortName() {
		return "Sample database";
	}

	@Override
	public iTableDescr[] getTableList() {
		iFieldDescr[] fields = { new FieldDescrInt("ID", "Id"), new FieldDescrVarChar("NAME", 20, "Name"),
				withAmount ? new FieldDescrDouble("AMOUNT", 0, "Amount", 0) : null };
		return new iTableDescr[] { new TableDescr("SAMPLE", true, "Sample", withAmount ? fields : new iFieldDescr[] { fields[0], fields[1] },
				new String[] { withAmount ? "1, 'one', 1.5" : "1, 'one'", withAmount ? "2, 'two', 2.5" : "2, 'two'" }, null,
				new String[] { "NAME" }) };
	}

	@Override
	public tableName[] getTableNames() throws Exception {
		return getTableNames("Sample tables");
	}
}
