package Protocols.TLV;

import Protocols.ASCIIISO.BaseIsoOperationsASCII128;

//Wrapper needed for iteration over multiple TLV values in a single field
public class TLVPosition {
	String fieldValue;
	int position; 
	String lastSearchedTag = ""; //tag of the last findTLVfld call, getTLVfld continues with this tag
	
	private TLVPosition(BaseIsoOperationsASCII128 msg, int tlvFldId){
		// TLV fields are LLLVAR: the entries start after the 3-digit length prefix.
		String field = msg.getDataField(tlvFldId);
		this.fieldValue = field.length() > 3 ? field.substring(3) : "";
		this.position = 0;
	}
	
	private TLVPosition(){		
		this.position = 0;
	}
	
	//Find TLV value(s) matching a tag.  
	static public TLVPosition findTLVfld(BaseIsoOperationsASCII128 msg, int tlvFldId, String tlvSubFieldId, TLVPosition pos){		
		if (pos==null){
			if (msg==null) return null;
			pos = new TLVPosition(msg, tlvFldId);
		}
		if (pos.fieldValue==null || pos.fieldValue.length()==0) return null;
		int offset = pos.position;
		// Searching for a different tag restarts from offset 0. Repeating the same tag resumes at
		// the stored position, which findTLVfld leaves on the match and getTLVfld moves past it.
		if (tlvSubFieldId.compareTo(pos.lastSearchedTag)!=0) offset=0;
		
		
		
		// Offsets count bytes of the default-charset encoding, not String characters.
		byte[] fldBytes = pos.fieldValue.getBytes();		
		
		do {
			String tagInt = getTag(fldBytes, offset);
			if (tagInt==NO_VALUE_TAG_STR) return null;
			
			if (tagInt.compareTo(tlvSubFieldId)==0) {
				pos.position = offset; 
				pos.lastSearchedTag = tlvSubFieldId;
				return pos; 
			}else{				
				offset = getNextTagOffset(fldBytes, offset);			
			}			
		} while (offset!=NO_VALUE_TAG_INT);
		
		 return null;
	}
	
	//get next value of a single tag. FindTLVfld must be called before getTLVfld is used.
	static public String getTLVfld(TLVPosition pos){
		if (pos==null) return null;
		if(pos.fieldValue==null || pos.fieldValue.length()==0) return null;
		
		byte[] fldBytes = pos.fieldValue.getBytes();
		int offset = pos.position;
		do{
			String tagInt = getTag(fldBytes, offset);
			if (tagInt==NO_VALUE_TAG_STR) return null;
			
			if (tagInt.compareTo(pos.lastSearchedTag)==0) {
				// Step past the returned entry so the next call yields the next occurrence of the
				// same tag.
				pos.position = getNextTagOffset(fldBytes, offset); 
				return getTagValue(fldBytes, offset);
			}else{				
				offset = getNextTagOffset(fldBytes, offset);			
			}
		}while (offset!=NO_VALUE_TAG_INT);
		
		return null;
			
	}
		
	/**
	 * Both sentinels end a scan. The String one is null, so the == checks against it are null
	 * checks.
	 */
	static private int NO_VALUE_TAG_INT = -1;
	static private String NO_VALUE_TAG_STR = null;
	
	static private String getTag(byte[] fldBytes, int offset){
		//Tag,Tag Len,Tag Value, Total len=4+len(tv)
		
		if (fldBytes==null || fldBytes.length==0 || fldBytes.length-offset<4) return NO_VALUE_TAG_STR;
		// Fewer than 4 bytes left means no complete tag and length header, which ends the scan.
		return new String(fldBytes, offset, 2);
	}
	
	static private String getTagValue(byte[] fldBytes, int offset){
		//Tag,Tag Len,Tag Value, Total len=4+len(tv)
		if (fldBytes==null || fldBytes.length==0 || fldBytes.length-offset<4) return NO_VALUE_TAG_STR;
		
		// The length is two decimal digits. Non-digits throw NumberFormatException, and a length
		// running past the end throws from the String constructor.
		int len = Integer.parseInt(new String(fldBytes, offset+2, 2));
		// A zero length reads the same as an absent tag.
		if (len==0) return NO_VALUE_TAG_STR;
		return new String(fldBytes, offset+4, len);
	}
	static private int getNextTagOffset(byte[] fldBytes, int offset){
		//Tag,Tag Len,Tag Value, Total len=4+len(tv)
		if (fldBytes==null || fldBytes.length==0 || fldBytes.length-offset<4) return NO_VALUE_TAG_INT;
		
		int len = Integer.parseInt(new String(fldBytes, offset+2, 2));
		// An empty entry ("0200") is stepped over like any other. Example: "0103abc" gives next
		// offset 0+4+3 = 7.
		return offset+4+len;
	}
	
	//extract (TLV) value of a single field with specific tag. Single use.
	static public String getTLVfld(String fld, String id){
		if (fld==null || fld.length()==0) return null;
		
		int offset = 0;
		byte[] fldBytes = fld.getBytes();		
		
		do {
			String tagInt = getTag(fldBytes, offset);
			if (tagInt==NO_VALUE_TAG_STR) return NO_VALUE_TAG_STR;
			
			if (tagInt.compareTo(id)==0) return getTagValue(fldBytes, offset);
			offset = getNextTagOffset(fldBytes, offset);						
		}while (offset!=NO_VALUE_TAG_INT);
		
		 return NO_VALUE_TAG_STR;
	}
	
	static public String addTLVValue(String oldString, int id, String value){	
		// Pads the tag to two digits, so 7 becomes "07". Ids of 100 or more give three characters.
		String sid=String.format("%02d", id);
		return addTLVValue(oldString, sid, value);
	}
	
	//Format should be 2 byte numeric tag, 2 byte numeric len(value), value. Len=0 ==> no value
	static public String addTLVValue(String oldString, String id, String value){	
		if (id==null || id.length()==0) return oldString;
		
		String ret, old;
		
		old = oldString;
		if(oldString==null) old = "";
		
		if(value==null || value.length()==0){
			// Example: old "0103abc", id "02", null value gives "0103abc0200".
			ret = String.format("%s%s%02d", old, id, 0);
		}else
		{
			// Example: old "0103abc", id "02", value "xy" gives "0103abc0202xy". The length reads
			// back correctly only up to 99 characters.
			ret = String.format("%s%s%02d%s", old, id, value.length(), value);
		}
				
		return ret;
	}
}
