/*
 * Operations of a network controller: send for a state holder, drop the connection, set reply
 * timeout, pause listening.
 */
package Main.Classes.Network;

import Main.Classes.Util.StateHolder;

public abstract interface iNetworkController
{
  public abstract void SendMsg(byte[] msg, StateHolder state) throws Exception;

  public abstract void KillSession();

  public abstract void setTimeout(int timeout);

  public abstract void StopListening();

}
