/*
 * A text parameter tagged FILEPATH instead of TEXT. The type is reassigned after the super
 * constructor returns, so the overrides below drop the TEXT check that would make
 * PlugParamString's accessors throw.
 */
package Main.Classes;

public class PlugParamFilePath extends PlugParamString {

  public PlugParamFilePath(String paramName, String val, String nameInFile, String paramPlugin) {
    super(paramName, val, nameInFile, paramPlugin);
    this.type = PlugParamType.FILEPATH;
  }

  public PlugParamFilePath(String paramName, String val) {
    super(paramName, val);
    this.type = PlugParamType.FILEPATH;
  }

  @Override
  public void setStringParam(String val) throws IllegalTypeException {
    this.value = val;
  }

  @Override
  public String getStringParam() throws IllegalTypeException {
    return value;
  }
}
