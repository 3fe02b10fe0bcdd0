/*
 * Declares a main method whose body is empty.
 */
package src.com.evvonix.jplatform.hypercom.termMaster;

public class tmrOdbcDbReader {

    public static void main(String[] args){


    }

}
