package src.com.evvonix.jplatform.log;

public class Trace {
	private String msg = null;
	private byte[] array = null;
	private int startPos = 0;
	private int length = 0;
	
	private String eol = "\n";
	
	public Trace(String msg, byte[] array, int startPos, int length)
	{
		init(msg, array, startPos, length);
	}
	
	public Trace(String msg, byte[] array)
	{
		// array must not be null here, because its length is read.
		init(msg, array, 0, array.length);
	}
	
	public Trace()
	{
		init(null, null, 0, 0);
	}
	
	public void init(String msg, byte[] array, int startPos, int length)
	{
		this.msg = msg;
		this.array = array;
		this.startPos = startPos;
		this.length = length;
				
	}
	/**
	* {@inheritDoc}
	*/
	@Override
	public String toString()
    {
		StringBuffer sb = new StringBuffer();
 
		if(msg != null && msg.length() > 0)
			sb.append(msg);
 
		// The length bytes from startPos are dumped; this check requires a positive length.
		if( (array != null && array.length > 0) && (length > 0))
		{
			sb.append(eol);
			dumpBytes(sb);
		}
 
		return sb.toString();
    }
	
	public String dumpBytes(byte[] bs)
	{
		StringBuffer ret = new StringBuffer();
		dumpBytes(ret, bs);
		return ret.toString();
	}
 
	
	public void dumpBytes(StringBuffer ret, byte[] bs)
	{
		int lineIndex = -1;
		for (int i = 0; i < bs.length; i++)
		{
			lineIndex++;
 
			String hex;
 
			// Adding 0x100 keeps a leading zero before substring drops the top digit. For example,
			// 0x0A gives "10a", which becomes "0a".
			hex = Integer.toHexString(0x100+(bs[i] & 0xFF)).substring(1)+" ";
			ret.append(hex);
	
			if (lineIndex == 7)
			{
				// End of the first 8 bytes
				// Add extra space
				ret.append(" ");
			}
			else if (lineIndex == 15)
			{
				// End of the line
				// Print ascii string
				ret.append(" ");
				// i is the last byte of the row, so i - 15 is its first byte.
				ret.append(toASCIIString(bs, i - 15, 16));
				ret.append(eol);
				lineIndex = -1;
			}
		}
		if (lineIndex != -1) // we finished before next line
		{
			// For 20 bytes the loop ends with lineIndex 3, so the tail starts at 20 - 3 - 1 = 16
			// and has 4 bytes.
			int startLen = bs.length - lineIndex - 1;
			String asciiEnd = toASCIIString(bs, startLen, lineIndex + 1);
			// pad the rest of the line so the ascii part stays aligned
			for(lineIndex++; lineIndex < 16; lineIndex++)
			{
				// Three characters per missing byte match the "xx " width of a dumped byte.
				ret.append("   ");
				if (lineIndex == 7)
				{
					// End of the first 8 bytes
					// Add extra space
					ret.append(" ");
				}
				else if (lineIndex == 15)
				{
					// End of the line
					ret.append(" ");
				}
			}
			ret.append(asciiEnd);
			ret.append(eol);
		}
	}
	/** Converts a number of bytes to their ASCII String representation 
	* @param byteArray byte[] the array to extract the bytes from 
	* @param offset int the offset in the array to extract the bytes from 
	* @param len int the number of bytes to extract from the array 
	* @return String the ASCII representation of the extracted bytes 
	*/ 

	public String toASCIIString(byte[] byteArray, int offset, int len)
	{
		StringBuffer str = new StringBuffer();
		
		for (int i = offset; i < (offset + len); i++)
		{
			if (isPrintable(byteArray[i]))
			{
				// Reached only for non-negative bytes, which map to chars 0 to 127.
				str.append((char)byteArray[i]);
			}
			else
			{
				str.append(".");
			}
		}
		
		return str.toString();
	}
	/** Returns a value indicating whether a byte is printable or not. 
	* @param b byte the byte to examine 
	* @return boolean true if the byte is printable, false otherwise 
	*/
	
		public boolean isPrintable(byte b)
		{
		// Negative bytes return false before indexing, so only table entries 0 to 127 are ever
		// read.
		if ( b < 0 )
		{
		return false;
		}
		
		int[] table = {
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
			1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
			1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0,
			
			1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
			1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
			1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
			1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1
			};
			return (table[b] != 0);
		}
 
	public void dumpBytes(StringBuffer strBuff)
	{
		if(array!=null && length > 0){
			byte[] partData;
			String PreparedString = null;
			// The length bytes from startPos are dumped. A length at or beyond the array size dumps
			// the whole array.
			if(length < array.length){
				partData = new byte[length];
				System.arraycopy(array, startPos, partData, 0, length);
				PreparedString = dumpBytes(partData);
			}else{
				PreparedString = dumpBytes(array);
			}
			strBuff.append(PreparedString);
		}
	}
	
	public String dumpBytes()
	{
		StringBuffer sb = new StringBuffer();
		dumpBytes(sb);
		return sb.toString();
	}
}
