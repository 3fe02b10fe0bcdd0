package Main.Interfaces;

/**
 * Read access to license data.
 */
public interface iLicense
{
	/*Retreives UUID if license has data about it*/
	String getUUID();
}
