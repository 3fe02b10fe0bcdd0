package com.sqlmagic.tinysql;

import java.io.File;

import standin.H2HandOnDriver;

/**
 * Stand-in for the tinySQL DBF file driver, which no registry serves: jdbc:dbfFile:FOLDER keeps
 * the tables in an H2 database file inside FOLDER instead of DBF files.
 */
public class dbfFileDriver extends H2HandOnDriver {
	static {
		register(new dbfFileDriver());
	}

	public dbfFileDriver() {
		super("jdbc:dbfFile:");
	}

	@Override
	protected String h2Url(String rest) {
		return "jdbc:h2:" + new File(rest, "tinysql").getAbsolutePath();
	}
}
