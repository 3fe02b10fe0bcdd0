/*
 * Collects TranslatableMessage objects up to a cap of 50 entries. Both append methods return the
 * stored message, or null once the list already holds MAX_ERROR_AMOUNT entries, so the fifty-first
 * append is dropped.
 */
package Main.Classes.Util;

import java.util.ArrayList;

public class TranslatableMessageArray
{
	private int	MAX_ERROR_AMOUNT = 50;
	
	private ArrayList<TranslatableMessage> arrOfMsgs = new ArrayList<TranslatableMessage>();
	
	public  TranslatableMessageArray()
	{
	}

	public  TranslatableMessageArray(String msg, Object ... args)
	{
		append(msg, args);
	}

	public TranslatableMessage append(TranslatableMessage m)
	{
		if (arrOfMsgs.size()<MAX_ERROR_AMOUNT)
		{
			arrOfMsgs.add(m);
			return m;
		}
		else
			return null;
	}

	public TranslatableMessage append(String msg, Object ... args)
	{
		if (arrOfMsgs.size()<MAX_ERROR_AMOUNT)
		{
			TranslatableMessage trMsg = new TranslatableMessage(msg, args);
			arrOfMsgs.add(trMsg);
			return trMsg;
		}
		else
			return null;
	}

	public ArrayList<TranslatableMessage> get()
	{
		return arrOfMsgs;
	}

	public boolean isEmpty() {
		return arrOfMsgs.isEmpty();
	}

	public void remove(TranslatableMessage msg) {
		// TranslatableMessage does not override equals, so this removes the first entry that is
		// the very same object.
		arrOfMsgs.remove(msg);
	}

	/**
	 * Copies every message of the given array without checking MAX_ERROR_AMOUNT, so the list can
	 * grow past 50 here.
	 */
	public void appendAllMessages(TranslatableMessageArray array) {
		if (arrOfMsgs == null)
			arrOfMsgs = new ArrayList<TranslatableMessage>();
		ArrayList<TranslatableMessage> list = array.get();
		for(TranslatableMessage tm : list)
			arrOfMsgs.add(tm);
	}
}
