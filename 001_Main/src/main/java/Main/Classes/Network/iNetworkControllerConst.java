/*
 * Shared names and codes: config keys read from the NetworkController section, state variable
 * names, and the status codes the controller writes, 0 for received data and 2 for errors.
 */
package Main.Classes.Network;

public interface iNetworkControllerConst
{
  /**
   * Read from the state in seconds; -1 there means the controller uses 30.
   */
  public static final String CONNECT_TIMEOUT = "NetworkController CONNECT_TIMEOUT";
  public static final String CONNECT_RETRIES_COUNT = "NetworkController CONNECT_RETRIES_COUNT";
  public static final String PROCESS_STATUS_MESSAGE = "ProcessStatusMessage";
  public static final String TRANSACTION_PROCESS_STATUS = "TransactionProcessStatus";
  public static final int PROCESS_ERROR_MSG = 2;

  public static final int PROCESS_INCOME_MSG = 0;

  public static final String ADD_TPDU = "usetpdu";

  public static final String NETWORKCONTROLLER = "NetworkController";

  public static final String DESTINATION = "destination";

  public static final String PORT = "port";

  public static final String HOST = "host";

  public static final String ADD_LENGTH = "uselength";

  /**
   * Frame i of a batch, counting from 1, is stored under this name with i appended; frame 0 goes
   * to the state's received data.
   */
  public static final String INCOMING_DATA = "Network incoming data";

  public static final String COUNT_OF_INCOMING_DATA = "Count of incoming data";

  public static final String SOURCE = "source";
}
