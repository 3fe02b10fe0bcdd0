package Main.Classes.Util;

/** This exception is thrown by the method that handle field definitions
     */
public class FieldDefinitionException extends Exception {
    /**
     * Exception is Serializable, so a fixed version id is declared.
     */
    private static final long serialVersionUID = 1L;
    public FieldDefinitionException() {
    }
    public FieldDefinitionException(String message) {
        super(message);
    }
}
