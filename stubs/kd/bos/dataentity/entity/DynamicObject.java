// Stand-in for the host platform's DynamicObject: the named values of one entity.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DynamicObject {
	private final DataEntityType dataEntityType;
	private final Map<String, Object> values = new HashMap<String, Object>();

	/** An object of the entity, with its values given as name, value, name, value. */
	public DynamicObject(String entityName, Object... namesAndValues) {
		this.dataEntityType = new DataEntityType(entityName);
		for (int i = 0; i < namesAndValues.length; i += 2) {
			set((String) namesAndValues[i], namesAndValues[i + 1]);
		}
	}

	public DataEntityType getDataEntityType() {
		return dataEntityType;
	}

	public Object get(String name) {
		return values.get(name);
	}

	public void set(String name, Object value) {
		values.put(name, value);
	}

	public Object getPkValue() {
		return get("id");
	}

	public String getString(String name) {
		Object value = get(name);
		return value == null ? null : value.toString();
	}

	// Unset numbers read as 0 and unset booleans as false, as fields with defaults do.
	public long getLong(String name) {
		Object value = get(name);
		return value == null ? 0L : ((Number) value).longValue();
	}

	public int getInt(String name) {
		Object value = get(name);
		return value == null ? 0 : ((Number) value).intValue();
	}

	public boolean getBoolean(String name) {
		return Boolean.TRUE.equals(get(name));
	}

	public BigDecimal getBigDecimal(String name) {
		Object value = get(name);
		return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
	}

	public Date getDate(String name) {
		return (Date) get(name);
	}

	public DynamicObject getDynamicObject(String name) {
		return (DynamicObject) get(name);
	}
}
