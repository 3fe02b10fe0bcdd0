/*
 * Base for all plugin parameters. Every typed accessor here throws IllegalTypeException, so only
 * the subclass matching the parameter's type answers, and the other accessors report a type
 * mismatch. The constructors set the name, type, name in file and plugin fields, and the getters
 * return them.
 */
package Main.Classes;

import Main.Interfaces.iPlugParam;

public class PlugParams implements iPlugParam {

  @Override
  public PlugParamType getType() {
    return this.type;
  }

  @Override
  public int getIntParam() throws IllegalTypeException {
    throw new IllegalTypeException("This call either not allowed or should be overloaded");
  }

  @Override
  public String getIntUnit() {
    return null;
  }

  @Override
  public void setIntParam(int val) throws IllegalTypeException {
    throw new IllegalTypeException("This call either not allowed or should be overloaded");
  }

  @Override
  public String getStringParam() throws IllegalTypeException {
    throw new IllegalTypeException("This call either not allowed or should be overloaded");
  }

  @Override
  public void setStringParam(String val) throws IllegalTypeException {
    throw new IllegalTypeException("This call either not allowed or should be overloaded");
  }

  @Override
  public boolean getBooleanParam() throws IllegalTypeException {
    throw new IllegalTypeException("This call either not allowed or should be overloaded");
  }

  @Override
  public void setBooleanParam(String val) throws IllegalTypeException {
    throw new IllegalTypeException("This call either not allowed or should be overloaded");
  }

  @Override
  public String getName() {
    return this.name;
  }

  @Override
  public boolean nameIs(String questionedName) {
    // The comparison ignores case, so "Port" matches "port". A null questionedName gives false,
    // but a null name passed to a constructor makes this throw NullPointerException.
    return this.name.equalsIgnoreCase(questionedName);
  }

  /**
   * Replaced by paramType in both constructors. Subclasses may change it again afterwards.
   */
  PlugParamType type = PlugParamType.NOT_DEFINED;
  public String name = new String("");
  public String nameInFile = new String("");

  @Override
  public String getNameInFile() {
    return this.nameInFile;
  }

  public String plugin = new String("");

  @Override
  public String getPlugin() {
    return this.plugin;
  }

  protected PlugParams(String paramName, PlugParamType paramType) {
    this.name = paramName;
    this.type = paramType;
  }

  protected PlugParams(String paramName, PlugParamType paramType, String nInFile, String paramPlugin) {
    this.name = paramName;
    // Field initializers run before this body, so type is NOT_DEFINED here and paramType is
    // stored. A subclass that needs another type, such as PlugParamFilePath, sets it after this
    // constructor returns.
    if (this.type == PlugParamType.NOT_DEFINED) {
      this.type = paramType;
    }
    this.nameInFile = nInFile;
    this.plugin = paramPlugin;
  }
}
