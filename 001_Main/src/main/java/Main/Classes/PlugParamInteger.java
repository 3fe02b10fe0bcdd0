/*
 * An integer plugin parameter with an optional unit string. The unit stays null unless the
 * five-argument constructor supplies one, and getIntUnit returns it unchanged. The getter and
 * setter refuse to work if type is no longer INTEGER.
 */
package Main.Classes;

public class PlugParamInteger extends PlugParams {
  int value;
  String unit = null;

  public PlugParamInteger(String paramName, int val) {
    super(paramName, PlugParamType.INTEGER);
    this.value = val;
  }

  public PlugParamInteger(String paramName, int val, String nameInFile, String paramPlugin) {
    super(paramName, PlugParamType.INTEGER, nameInFile, paramPlugin);
    this.value = val;
  }

  public PlugParamInteger(String paramName, int val,
                          String nameInFile, String paramPlugin, String unitParam) {
    super(paramName, PlugParamType.INTEGER, nameInFile, paramPlugin);
    this.unit = unitParam;
    this.value = val;
  }

  @Override
  public String getIntUnit() {
    return this.unit;
  }

  @Override
  public void setIntParam(int val) throws IllegalTypeException {
    if (this.type != PlugParamType.INTEGER) {
      throw new IllegalTypeException("Trying to set integer value for not-integer parameter.0");
    }
    value = val;
  }

  @Override
  public int getIntParam() throws IllegalTypeException {
    if (this.type != PlugParamType.INTEGER) {
      throw new IllegalTypeException("Trying to get integer value from not-integer parameter.0");
    }
    return this.value;
  }
}
