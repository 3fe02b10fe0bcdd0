/*
 * Declares PIN pad requests that each take a StateHolder, plus DecodeMessage, which takes raw
 * bytes and returns a boolean.
 */
package Main.Interfaces;

import Main.Classes.Util.StateHolder;

public interface iPinPad {

	public abstract void PinPadPanOnlyRequest(StateHolder stateHolder);

	public abstract void PinPadPinPanRequest(StateHolder stateHolder);

	public abstract boolean DecodeMessage(byte[] b);

	public abstract void PinPadSoftwareRevisionRequest(StateHolder stateHolder);

	public abstract void PinPadPinOnlyRequest(StateHolder stateHolder);

}
