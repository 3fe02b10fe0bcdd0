package Main.Interfaces;

/**
 * Interface for factory
 */
public interface iDBConnectorFactory {


	/**
	 * Getting db connector
	 * @param prefix where to read settings;
	 * @return Driver object
	 */
	public abstract iDBConnector getDBConnector(String prefix) throws Exception;

	/**
	 * Getting db connector
	 * @param prefix where to read settings;
	 * @param DBCount priority of creating connection
	 * @return Driver object
	 */
	public abstract iDBConnector getDBConnector(String prefix, int DBCount) throws Exception;

	/**
	 * Passes extra parameters on to the connectors this factory creates.
	 */
	void setAnotherParametersForConnector(iParam param);
	

}
