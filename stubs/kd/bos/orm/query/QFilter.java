// Stand-in for the host platform's QFilter: one condition on a property, "=" or "in".
package kd.bos.orm.query;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
	private final String property;
	private final String cp;
	private final Object value;

	public QFilter(String property, String cp, Object value) {
		this.property = property;
		this.cp = cp;
		this.value = value;
	}

	/** Whether the object meets the condition: "in" takes a collection, "=" one value. */
	public boolean test(DynamicObject obj) {
		Object actual = obj.get(property);
		if ("in".equals(cp)) {
			return ((Collection<?>) value).stream().anyMatch(v -> same(actual, v));
		}
		if ("=".equals(cp)) {
			return same(actual, value);
		}
		throw new UnsupportedOperationException(cp);
	}

	// Ids compare by value, whatever their number type.
	private static boolean same(Object a, Object b) {
		return String.valueOf(a).equals(String.valueOf(b));
	}
}
