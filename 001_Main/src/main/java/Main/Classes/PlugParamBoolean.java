/*
 * Holds a boolean plugin parameter: the String constructors and setBooleanParam parse text through
 * isBool, while the boolean constructor stores the value as given. The getter and setter first
 * check that type is still BOOL.
 */
package Main.Classes;

public class PlugParamBoolean extends PlugParams {
  boolean value;
  public PlugParamBoolean(String paramName, String val) throws IllegalTypeException {
    super(paramName, PlugParamType.BOOL);
    this.value = isBool(val);
  }

  public PlugParamBoolean(String paramName, String val, String nameInFile, String paramPlugin)
      throws IllegalTypeException {
    super(paramName, PlugParamType.BOOL, nameInFile, paramPlugin);
    this.value = isBool(val);
  }

  public PlugParamBoolean(String paramName, boolean val, String nameInFile, String paramPlugin) throws IllegalTypeException {
    super(paramName, PlugParamType.BOOL, nameInFile, paramPlugin);
    this.value = val;
  }

  @Override
  public void setBooleanParam(String val) throws IllegalTypeException {
    if (this.type != PlugParamType.BOOL) {
      throw new IllegalTypeException("Trying to set text value for not-text parameter.");
    }
    this.value = isBool(val);
  }

  /**
   * Case-insensitive match: "yes" or "true" gives true, and "no" or "false" gives false. Any other
   * text, for example "1" or "on", throws IllegalTypeException. A null val throws
   * NullPointerException from compareToIgnoreCase.
   */
  private boolean isBool(String val) throws IllegalTypeException {
    if (val.compareToIgnoreCase("yes") == 0 || val.compareToIgnoreCase("true") == 0) {
      return true;
    } else if (val.compareToIgnoreCase("false") == 0 || val.compareToIgnoreCase("no") == 0) {
      return false;
    }
    throw new IllegalTypeException("Trying to set text value for not-text parameter.");
  }

  @Override
  public boolean getBooleanParam() throws IllegalTypeException {
    if (this.type != PlugParamType.BOOL) {
      throw new IllegalTypeException("Trying to get text value from not-text parameter.");
    }
    return this.value;
  }
}
