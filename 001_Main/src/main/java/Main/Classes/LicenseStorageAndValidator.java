/*
 * Loads license restrictions when the plugin starts and answers each query by delegating to the
 * XmlLicence store. Start must run first, because the validator is created there.
 */
package Main.Classes;

import Main.Classes.Util.DiskTools;
import Main.Interfaces.iPluginHolder;

import com.evvonix.licensing.LicensingObjectFactory;
import com.evvonix.licensing.store.XmlLicence;

import java.io.File;

import org.apache.log4j.Logger;

public class LicenseStorageAndValidator extends LicenseStoragePlugins implements LicensingObjectFactory.iLicenseValidator {
	private static final String licenseFileName = "restrictions.lic";
	private static final Logger log = Logger.getLogger(LicenseStoragePlugins.class);
	private XmlLicence validator;

	@Override
	public void Start(iPluginHolder ph) throws Exception {
		super.Start(ph);
		validator = new XmlLicence();
		try {
			validator.openRestrictionsStore(new File(getLicensePath()));
		} catch (Exception e) {
			log.error("Could not load restrictions, file \"restrictions.lic\" does not exists or invalid.", e);
		}
	}

	/**
	 * Uses the copy in the configured disk path when one is configured and the file exists there.
	 * Otherwise it falls back to the bare name, which is resolved against the working directory.
	 */
	private String getLicensePath() {
		String res = licenseFileName;
		if (DiskTools.isAlreadyConfigured()) {
			res = DiskTools.getPath() + File.separator + res;
			File f = new File(res);
			if (!f.exists()) {
				res = licenseFileName;
			}
		}
		log.trace("getting license from " + res);
		return res;
	}

	public boolean isAllowed(String id) {
		return validator.isAllowed(id);
	}

	public long getDelay(String id) {
		return validator.getDelay(id);
	}

	public long getUptimeMaximum(String id) {
		return validator.getUptimeMaximum(id);
	}

	public int getMaxCount(String id) {
		return validator.getMaxCount(id);
	}

	/**
	 * Passes scope, id and any extra ids on unchanged.
	 */
	public String getCompositeId(String scope, String id, String... ids) {
		return validator.getCompositeId(scope, id, ids);
	}

	public long getValidUntil(String id) {
		return validator.getValidUntil(id);
	}
}
