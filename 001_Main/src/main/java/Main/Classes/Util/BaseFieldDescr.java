/*
 * Abstract base that stores column metadata for iFieldDescr: name, length, display name, show type
 * and primary-key flag, with getters and setters for most of them.
 */
package Main.Classes.Util;

import Main.Interfaces.iFieldDescr;

public abstract class BaseFieldDescr implements iFieldDescr {

    private String name;
    int length;
    private String userFriendlyName;
    int dataType;
    int showType = 1;
    protected boolean isPrimaryKey = false;
    /**
     * This stays false unless a subclass sets it, because the constructor never assigns it.
     */
    protected boolean autoIncrement = false;

    public BaseFieldDescr(String colName, int colLength, String userFriendlyName, int showType, boolean isPrimaryKey) {
	this.name = colName;
	this.length = colLength;
	this.userFriendlyName = userFriendlyName;
	this.showType = showType;
	// dataType is set to 1 for every instance, and this class has no setter for it.
	this.dataType = 1;
	this.isPrimaryKey = isPrimaryKey;
    }

    @Override
    public boolean isPrimaryKey() {
	return isPrimaryKey;
    }

    @Override
    public boolean isAutoIncrement() {
	return autoIncrement;
    }

    @Override
    public String getName() {
	return name;
    }

    @Override
    public int getLength() {
	return length;
    }

    @Override
    public String getUserFriendlyName() {
	return userFriendlyName;
    }

    @Override
    public int getShowType() {
	return showType;
    }

    @Override
    public void setLength(int length) {
	this.length = length;
    }

    @Override
    public void setName(String name) {
	this.name = name;
    }

    @Override
    public void setUserFriendlyName(String userFriendlyName) {
	this.userFriendlyName = userFriendlyName;
    }
}
