package com.evvonix.licensing;

/**
 * What a loaded licence tells about itself.
 */
public interface iLicenseInformer {
	String getLicensee();

	String getLicensor();

	String getNote();

	String[] getRestrictions();

	String[] getRestrictions(String scope);
}
