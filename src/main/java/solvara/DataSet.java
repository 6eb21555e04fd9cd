package solvara;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A named record of key/value pairs with child data sets. The name is the table that
 * DatabaseEngine.save writes it to.
 */
public class DataSet {

	private final String name;
	private final Map<String, Object> values = new LinkedHashMap<String, Object>();
	private final List<DataSet> children = new ArrayList<DataSet>();

	public DataSet(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public Object get(String key) {
		return values.get(key);
	}

	public void put(String key, Object value) {
		values.put(key, value);
	}

	public Map<String, Object> getValues() {
		return values;
	}

	public List<DataSet> getChildren() {
		return children;
	}

	/**
	 * Adds a child with the given name and returns it.
	 */
	public DataSet newChildDataSet(String name) {
		DataSet child = new DataSet(name);
		children.add(child);
		return child;
	}
}
