/*
 * Describes a boolean column as a subclass of FieldDescrInt, setting dataType to 9 in each
 * constructor after the superclass constructor has run.
 */
package Main.Classes.Util;

public class FieldDescrBoolean extends FieldDescrInt {
    /** Creates a new instance of FieldDescrBoolean */
    public FieldDescrBoolean(String n,String userFriendlyName) {
        super(n,userFriendlyName);
        dataType = 9;
    }
    public FieldDescrBoolean(String n,String userFriendlyName,int showType) {
        super(n,0,userFriendlyName,showType);
        dataType = 9;
    }
    public FieldDescrBoolean(String n,String userFriendlyName,int showType,boolean isPrimaryKey) {
        super(n,0,userFriendlyName,showType,isPrimaryKey);
        dataType = 9;
    }
    /**
     * The maxLen is passed on to FieldDescrInt, but getFieldCreationStr below ignores the length.
     */
    public FieldDescrBoolean(String n,int maxLen,String userFriendlyName) {
        super(n,maxLen,userFriendlyName,1);
        dataType = 9;
    }
    public FieldDescrBoolean(String n,int maxLen,String userFriendlyName,int showType) {
        super(n,maxLen,userFriendlyName,showType);
        dataType = 9;
    }
    public FieldDescrBoolean(String n,int maxLen,String userFriendlyName,int showType,boolean isPrimaryKey) {
        super(n,maxLen,userFriendlyName,showType,isPrimaryKey);
        dataType = 9;
    }
    public String getFieldCreationStr(String connectorType) {
        String result=getName();
        // Only "MSSQL", compared without regard to case, gets BIT; every other name, unknown ones
        // included, gets BOOL, e.g. "flag BOOL".
        if(connectorType.compareToIgnoreCase("MSSQL")==0){
            result+=" BIT";
        }else{
            result+=" BOOL";
        }
        return result;
    }
}
