// Stand-in for the data model that the host platform hands to callers: header values on the
// bill, row values on the rows of its entry stockentry.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DataEntityType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class BillDataModel implements IDataModel {
	private static final String ENTRY = "stockentry";
	private final DynamicObject bill;

	public BillDataModel(DynamicObject bill) {
		this.bill = bill;
	}

	public DataEntityType getDataEntityType() {
		return bill.getDataEntityType();
	}

	public Object getValue(String key) {
		return bill.get(key);
	}

	public Object getValue(String key, int row) {
		return getEntryEntity(ENTRY).get(row).get(key);
	}

	public void setValue(String key, Object value) {
		bill.set(key, value);
	}

	public void setValue(String key, Object value, int row) {
		getEntryEntity(ENTRY).get(row).set(key, value);
	}

	public DynamicObjectCollection getEntryEntity(String name) {
		return (DynamicObjectCollection) bill.get(name);
	}
}
