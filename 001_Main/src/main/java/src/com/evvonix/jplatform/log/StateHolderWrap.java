/*
 * Pairs a log message with its StateHolder and optional variable names; DatabaseAppender reads
 * TID, session and context from the state, and toString renders the message, the state and the
 * named variables.
 */
package src.com.evvonix.jplatform.log;

import Main.Classes.Util.StateHolder;

/**
 * Wraps a log message together with its state holder.
 */
public class StateHolderWrap {
	private StateHolder state = null;
	public StateHolder getState() {
		return state;
	}

	private String msg = null;
	public String getMessage() {
		return msg;		
	}

	/**
	 * Null from the two-argument constructor, which adds no variables to toString.
	 */
	String[] indexArray = null;
	public StateHolderWrap(StateHolder state, String msg, String[] indexArray)
	{
		this.state = state;
		this.msg = msg;
		this.indexArray  = indexArray;
	}

	public StateHolderWrap(StateHolder state, String msg, String index)
	{
		this.state = state;
		this.msg = msg;
		this.indexArray  = new String[]{index};
	}

	public StateHolderWrap(StateHolder state, String msg)
	{
		this.state = state;
		this.msg = msg;
		this.indexArray  = null;
	}
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		if( msg != null && msg.length() > 0 )
		{
			sb.append(msg.trim());
		}
		state.toString(sb);
		if( indexArray != null && indexArray.length > 0 )
		{
			for( String index: indexArray)
			{
				String res = state.GetVarString(index);
				// A variable is printed as text when it has a non-empty saved string, otherwise as
				// its int value unless that is -1, for example " TID:7".
				if( res != StateHolder.NO_SAVED_VARIABLES &&
						res.length() > 0 )
				{
					sb.append(" " )
						.append(index)
						.append(":")
						.append(res);
				}
				else
				{
					int iRes = state.GetVarInt(index);
					if(iRes != -1 )
					{
						sb.append(" " )
							.append(index)
							.append(":")
							.append(iRes);
					}
				}
			}
		}
		return sb.toString();
	}		
}
