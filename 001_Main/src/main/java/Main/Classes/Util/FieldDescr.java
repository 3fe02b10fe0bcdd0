/*
 * Describes a quoted text column and turns its name and length into the column definition for a
 * table creation statement, choosing the type per connector name; subclasses reuse its
 * constructors and then overwrite dataType and the type string.
 */
package Main.Classes.Util;

/**
 * Subclass of BaseFieldDescr that models the classical string value within quotas
 *
 */
public class FieldDescr extends BaseFieldDescr {
    /**
     * BaseFieldDescr stores the values first and dataType is set afterwards, so a subclass that
     * assigns dataType after calling super replaces this 1.
     */
    public FieldDescr (String n,int l,String userFriendlyName) {
        super(n,l,userFriendlyName,1,false);
        dataType = 1;
    }
    public FieldDescr(String n,int l,String userFriendlyName,int showType) {
        super(n,l,userFriendlyName,showType,false);
        dataType = 1;
    }
    public FieldDescr(String n,int l,String userFriendlyName,int showType,boolean isPrimaryKey) {
        super(n,l,userFriendlyName,showType,isPrimaryKey);
        dataType = 1;
    }
    public String getFieldCreationStr(String connectorType) {
        // Names match regardless of case, and a null connectorType throws NullPointerException.
        // Example: length 255 gives MEDIUMTEXT on "MYSQL" but VARCHAR(255) on "Derby".
        if(connectorType.compareToIgnoreCase("MSAccess")==0){
            return getName()+" TEXT("+getLength()+")";
        }else if(connectorType.compareToIgnoreCase("MYSQL")==0){
            if(length < 255) {
                return getName()+" VARCHAR("+getLength()+")";
            }else{
                return getName()+" MEDIUMTEXT";
            }
        }else if(connectorType.compareToIgnoreCase("Derby")==0){
            if(length < 32000) {
                return getName()+" VARCHAR("+length+")";
            }else{
                return getName()+" CLOB("+length+")";
            }
        }else if(connectorType.compareToIgnoreCase("ORACLE")==0){
            if(length < 2000) {
                return getName()+" VARCHAR2("+length+")";
            }else{
                return getName()+" CLOB";
            }
        }else if(connectorType.compareToIgnoreCase("MSSQL")==0){
            // Below 4000 both inner paths give NVARCHAR(length); from 4000 on the result is NTEXT.
            if(length < 250) {
                return getName()+" NVARCHAR("+length+")";
            }else{
                if(length < 4000) {
                    return getName()+" NVARCHAR("+length+")";
                } else {
                    return getName()+" NTEXT ";
                }
            }
        }else if(connectorType.compareToIgnoreCase("H2")==0){
            if(length < 200) {
                return getName()+" VARCHAR("+length+")";
            } else {
                return getName()+" CLOB("+length+")";
            }
        }else{
            // Unknown connectors use CHAR up to and including 200 and VARCHAR above, so 200 gives
            // CHAR(200) and 201 gives VARCHAR(201).
            if(length>200) {
                return getName()+" VARCHAR("+length+")";
            } else {
                return getName()+" CHAR("+length+")";
            }
        }
    }
    public boolean needQuotas(){return true;}
}
