package Main.Classes.Util;

public class FieldDescrDouble extends BaseFieldDescr {
    /** Creates a new instance of FieldDescrDouble */
    public FieldDescrDouble(String n,int l,String userFriendlyName,int showType) {
        super(n,l,userFriendlyName,showType,false);
        dataType = 7;
    }
    public String getFieldCreationStr(String connectorType) {
        String res=getName();
        // These connectors get DOUBLE PRECISION with no size. Others get DOUBLE, with the
        // length appended only when nonzero, e.g. length 8 gives "DOUBLE(8)".
        if((connectorType.compareToIgnoreCase("MSSQL")==0)||(connectorType.compareToIgnoreCase("ORACLE")==0)||(connectorType.compareToIgnoreCase("Interbase")==0)
                ||(connectorType.compareToIgnoreCase("H2")==0)||(connectorType.compareToIgnoreCase("PostGreSQL")==0)||(connectorType.compareToIgnoreCase("Derby")==0)){
            res+=" DOUBLE PRECISION";
        }else{
			res+=" DOUBLE";
            if(length!=0){
                res+="("+length+")";
            }
        }
        return res;
    }
    /**
     * Numeric values are reported as not needing quotes.
     */
    public boolean needQuotas(){return false;}
}
