/*
 * Named, ordered collection of tests in insertion order, each added at most once as judged by
 * Vector.contains, and looked up by index or by resultId.
 */
package unnamed;

import java.util.Vector;

public final class TestList {

	public String name = null;

	private Vector tests = new Vector();

	public final BaseTest getTest(final int i) {
		if (i >= getCount()) {
			// Indices past the end give null instead of throwing.
			return null;
		} else {
			return (BaseTest) tests.elementAt(i);
		}
	}

	public final BaseTest findById(String id) {

		for (int i = 0, max = getCount(); i < max; i++) {
			// Linear scan; the first test whose resultId matches is returned.
			if (getTest(i).resultId.equals(id)) {
				return (getTest(i));
			}
		}

		return (null);
	}

	public final void addTest(BaseTest test) {
		if (!tests.contains(test)) { // don't add twice same test
			tests.addElement(test);
		}
	}

	public final int getCount() {
		return tests.size();
	}
}
