// Stand-in for the host platform's entity type class: only the entity name.
package kd.bos.dataentity.entity;

public class DataEntityType {
	private final String name;

	public DataEntityType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
