/*
 * A text plugin parameter whose accessors require type TEXT. A subclass that changes the type, as
 * PlugParamFilePath does with FILEPATH, must override both accessors, or every get and set throws
 * IllegalTypeException.
 */
package Main.Classes;

public class PlugParamString extends PlugParams {
  String value;

  public PlugParamString(String paramName, String val) {
    super(paramName, PlugParamType.TEXT);
    this.value = val;
  }

  public PlugParamString(String paramName, String val, String nameInFile, String paramPlugin) {
    super(paramName, PlugParamType.TEXT, nameInFile, paramPlugin);
    this.value = val;
  }

  @Override
  public void setStringParam(String val) throws IllegalTypeException {
    if (this.type != PlugParamType.TEXT) {
      throw new IllegalTypeException("Trying to set text value for not-text parameter.");
    }
    this.value = val;
  }

  @Override
  public String getStringParam() throws IllegalTypeException {
    if (this.type != PlugParamType.TEXT) {
      throw new IllegalTypeException("Trying to get text value from not-text parameter.");
    }
    return this.value;
  }
}
