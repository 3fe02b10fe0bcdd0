package com.evvonix.licensing;

/**
 * Hands out licensed objects. An object whose class name the validator restricts, and does not
 * allow, is refused.
 */
public class LicensingObjectFactory {

	public interface iLicenseValidator {
		boolean isAllowed(String id);

		long getValidUntil(String id);

		long getDelay(String id);

		long getUptimeMaximum(String id);

		int getMaxCount(String id);

		String getCompositeId(String scope, String id, String... ids);
	}

	/**
	 * Returns obj itself when it is an instance of iface and its class is not refused by the
	 * validator.
	 */
	public Object get(Object obj, Class<?> iface, iLicenseValidator validator) throws IllegalAccessException {
		String id = validator.getCompositeId("", obj.getClass().getName());
		if (validator.getValidUntil(id) != 0 && !validator.isAllowed(id)) {
			throw new IllegalAccessException("No valid licence for " + id);
		}
		return iface.cast(obj);
	}
}
