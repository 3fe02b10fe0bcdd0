/*
 * Describes a binary column: constructors hand the name and optional maximum length to
 * FieldDescrInt, then set dataType to 10, and getFieldCreationStr renders it as varbinary.
 */
package Main.Classes.Util;

public class FieldDescrBinary extends FieldDescrInt {
    /** Creates a new instance of FieldDescrBinary */
    public FieldDescrBinary(String n,String userFriendlyName) {
        super(n,userFriendlyName);
        dataType = 10;
    }
    /**
     * Constructors without maxLen pass a length of 0, which on "H2" yields a column with no size.
     */
    public FieldDescrBinary(String n,String userFriendlyName,int showType) {
        super(n,0,userFriendlyName,showType);
        dataType = 10;
    }
    public FieldDescrBinary(String n,String userFriendlyName,int showType,boolean isPrimaryKey) {
        super(n,0,userFriendlyName,showType,isPrimaryKey);
        dataType = 10;
    }
    public FieldDescrBinary(String n,int maxLen,String userFriendlyName) {
        super(n,maxLen,userFriendlyName,1);
        dataType = 10;
    }
    public FieldDescrBinary(String n,int maxLen,String userFriendlyName,int showType) {
        super(n,maxLen,userFriendlyName,showType);
        dataType = 10;
    }
    public FieldDescrBinary(String n,int maxLen,String userFriendlyName,int showType,boolean isPrimaryKey) {
        super(n,maxLen,userFriendlyName,showType,isPrimaryKey);
        dataType = 10;
    }
    /**
     * The same varbinary type is emitted for every connector; H2 takes no size 0.
     */
    public String getFieldCreationStr(String connectorType) {
        String result=getName();
        result+=" varbinary";
        // The size is left out only when the length is 0 and the connector is "H2": length 16
        // gives "name varbinary(16)" anywhere, while length 0 gives "name varbinary" on H2 and
        // "name varbinary(0)" elsewhere.
        if(getLength()!=0 || connectorType.compareToIgnoreCase("H2")!=0)
            result+="("+getLength()+")";
        return result;
    }
}
