/*
 * Supplies the full set of iTableDescr table descriptions.
 */
package Main.Interfaces;

public interface iTableDescriptors {
	
	public iTableDescr[] getTableDescriptors();

}
