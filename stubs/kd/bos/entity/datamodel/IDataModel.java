// Stand-in for the host platform's IDataModel: the form's data model.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DataEntityType;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {
	DataEntityType getDataEntityType();

	Object getValue(String key);

	Object getValue(String key, int row);

	void setValue(String key, Object value);

	void setValue(String key, Object value, int row);

	DynamicObjectCollection getEntryEntity(String name);
}
