/*
 * Checks that LicensingObjectFactory.get returns the very same object when its class is
 * unrestricted, or restricted and allowed, and throws IllegalAccessException naming the class when
 * it is restricted and not allowed. The validator treats a nonzero getValidUntil as restricted.
 */
package com.evvonix.licensing;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;

import org.junit.Test;

public class LicensingObjectFactoryTest {
	/** Restricts java.util.ArrayList; allows it only when allowed is set. */
	static class Validator implements LicensingObjectFactory.iLicenseValidator {
		boolean allowed;

		public boolean isAllowed(String id) {
			return allowed;
		}

		public long getValidUntil(String id) {
			// Only ArrayList gets a nonzero value, so StringBuilder is unrestricted whatever
			// allowed holds.
			return id.equals("java.util.ArrayList") ? 1 : 0;
		}

		public long getDelay(String id) {
			return 0;
		}

		public long getUptimeMaximum(String id) {
			return 0;
		}

		public int getMaxCount(String id) {
			return 0;
		}

		public String getCompositeId(String scope, String id, String... ids) {
			// With the empty scope that get passes, the id is the bare class name, such as
			// java.util.ArrayList, which is what getValidUntil compares against.
			return scope.isEmpty() ? id : scope + "." + id;
		}
	}

	@Test
	public void refusesARestrictedClassThatIsNotAllowed() throws Exception {
		Validator validator = new Validator();
		LicensingObjectFactory factory = new LicensingObjectFactory();
		Object unrestricted = new StringBuilder();
		assertSame(unrestricted, factory.get(unrestricted, CharSequence.class, validator));
		try {
			factory.get(new ArrayList<String>(), Iterable.class, validator);
			fail("restricted class handed out");
		} catch (IllegalAccessException e) {
			assertTrue(e.getMessage().contains("java.util.ArrayList"));
		}
		// Setting allowed after the refusal shows that the same class is handed out once the
		// validator allows it.
		validator.allowed = true;
		Object allowed = new ArrayList<String>();
		assertSame(allowed, factory.get(allowed, Iterable.class, validator));
	}
}
