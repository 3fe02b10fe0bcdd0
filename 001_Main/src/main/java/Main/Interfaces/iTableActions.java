/*
 * Describes one table action: its name, fields, table and a show flag.
 */
package Main.Interfaces;

public interface iTableActions {

	public String getAction();

	public String getInvolvedFields();

	public String getProcessedTable();

	public boolean getShowFlag();

}
