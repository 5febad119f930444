// Stand-in for the host platform's data service: stored objects are kept in memory.
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
	private static final Map<String, List<DynamicObject>> STORE = new HashMap<String, List<DynamicObject>>();

	/** Fills the store: the stored objects of the entity become these. */
	public static void put(String entityName, DynamicObject... objects) {
		STORE.put(entityName, List.of(objects));
	}

	/** The stored objects of the entity for which every filter holds, with all their properties. */
	public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
		return STORE.getOrDefault(entityName, List.of()).stream()
				.filter(obj -> Arrays.stream(filters).allMatch(filter -> filter.test(obj)))
				.toArray(DynamicObject[]::new);
	}
}
