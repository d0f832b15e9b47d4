// Stand-in for the platform's form data model (IDataModel), written from its callers.
package kd.bos.standin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;

/**
 * The data model of an open form: wraps one DynamicObject of the form's type. A header field is
 * read and written on the object itself, an entry field on the given row of the entry that holds
 * it. A value that really changes fires propertyChanged on the form's plug-ins, except between
 * beginInit and endInit.
 */
public class FormModel implements IDataModel {

	private final FormHost host;
	private final MainEntityType type;
	private DynamicObject data;
	private final Map<String, IDataEntityProperty> headerProps = new LinkedHashMap<>();
	private final Map<String, IDataEntityProperty> entryProps = new LinkedHashMap<>();
	private final Map<String, String> entryOfField = new LinkedHashMap<>();
	private int initDepth;

	FormModel(FormHost host, MainEntityType type, DynamicObject data) {
		this.host = host;
		this.type = type;
		this.data = data;
		for (IDataEntityProperty prop : data.getDynamicObjectType().getProperties()) {
			if (prop instanceof EntryProp) {
				String entryKey = prop.getName();
				for (IDataEntityProperty entryProp : ((EntryProp) prop).getDynamicCollectionItemPropertyType().getProperties()) {
					entryProps.putIfAbsent(entryProp.getName(), entryProp);
					entryOfField.putIfAbsent(entryProp.getName(), entryKey);
				}
			} else {
				headerProps.put(prop.getName(), prop);
			}
		}
	}

	/**
	 * Stand-in: replaces the data (a bill reloaded from the store), without events.
	 */
	void reload(DynamicObject newData) {
		this.data = newData;
	}

	/**
	 * Stand-in: the header fields (not entries), by name.
	 */
	Map<String, IDataEntityProperty> getHeaderProperties() {
		return headerProps;
	}

	/**
	 * Stand-in: the field's property, header first, then entry fields; null when the form has no such field.
	 */
	IDataEntityProperty findProperty(String key) {
		IDataEntityProperty prop = headerProps.get(key);
		return prop != null ? prop : entryProps.get(key);
	}

	@Override
	public Object getValue(String key) {
		if (headerProps.containsKey(key)) {
			return data.get(key);
		}
		// An entry field without a row reads the first row, as the focused row of a fresh grid.
		return entryRowCount(key) > 0 ? getValue(key, 0) : checkedNull(key);
	}

	@Override
	public Object getValue(String key, int rowIndex) {
		String entryKey = entryOfField.get(key);
		if (entryKey == null) {
			checkedNull(key);
			return data.get(key);
		}
		return data.getDynamicObjectCollection(entryKey).get(rowIndex).get(key);
	}

	@Override
	public void setValue(String key, Object value) {
		if (headerProps.containsKey(key)) {
			set(data, headerProps.get(key), value, 0);
		} else {
			setValue(key, value, 0);
		}
	}

	@Override
	public void setValue(String key, Object value, int rowIndex) {
		String entryKey = entryOfField.get(key);
		if (entryKey == null) {
			IDataEntityProperty prop = headerProps.get(key);
			checkedNull(key);
			set(data, prop, value, 0);
			return;
		}
		DynamicObject row = data.getDynamicObjectCollection(entryKey).get(rowIndex);
		set(row, entryProps.get(key), value, rowIndex);
	}

	/** The grid's batch fill: the rows take the value, and one change set carries them all, unchanged rows too. */
	void fill(String key, Object value, int... rows) {
		DynamicObjectCollection entries = data.getDynamicObjectCollection(entryOfField.get(key));
		ChangeData[] changes = new ChangeData[rows.length];
		for (int i = 0; i < rows.length; i++) {
			DynamicObject row = entries.get(rows[i]);
			Object oldValue = row.get(key);
			row.set(key, value);
			changes[i] = new ChangeData(rows[i], oldValue, row.get(key));
		}
		host.firePropertyChanged(new PropertyChangedArgs(entryProps.get(key), changes));
	}

	private void set(DynamicObject target, IDataEntityProperty prop, Object value, int rowIndex) {
		String key = prop.getName();
		// A multi-select field is set with its primary keys (Object[] or a collection); the data
		// object then holds a new collection, so the old one stays as it was.
		Object oldValue = target.get(key);
		target.set(key, value);
		Object newValue = target.get(key);
		if (initDepth > 0 || same(oldValue, newValue)) {
			return;
		}
		host.firePropertyChanged(new PropertyChangedArgs(prop, new ChangeData[] {new ChangeData(rowIndex, oldValue, newValue)}));
	}

	private static boolean same(Object a, Object b) {
		if (a instanceof BigDecimal && b instanceof BigDecimal) {
			return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
		}
		if (a instanceof DynamicObject && b instanceof DynamicObject) {
			return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
		}
		if (a instanceof List && b instanceof List) {
			return pks((List<?>) a).equals(pks((List<?>) b));
		}
		return Objects.equals(a, b);
	}

	private static List<Object> pks(List<?> rows) {
		List<Object> pks = new ArrayList<>();
		for (Object row : rows) {
			Object ref = row instanceof DynamicObject ? ((DynamicObject) row).get("fbasedataid") : row;
			pks.add(ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref);
		}
		return pks;
	}

	private int entryRowCount(String key) {
		String entryKey = entryOfField.get(key);
		return entryKey == null ? 0 : data.getDynamicObjectCollection(entryKey).size();
	}

	private Object checkedNull(String key) {
		if (findProperty(key) == null) {
			throw new IllegalArgumentException("Form " + type.getName() + " has no field " + key);
		}
		return null;
	}

	@Override
	public DynamicObject getDataEntity(boolean includeEntry) {
		return data;
	}

	@Override
	public MainEntityType getDataEntityType() {
		return type;
	}

	@Override
	public int getEntryRowCount(String entryKey) {
		return data.getDynamicObjectCollection(entryKey).size();
	}

	@Override
	public void deleteEntryData(String entryKey) {
		data.getDynamicObjectCollection(entryKey).clear();
		host.clearSelection(entryKey);
	}

	@Override
	public int[] batchCreateNewEntryRow(String entryKey, int rowCount) {
		DynamicObjectCollection rows = data.getDynamicObjectCollection(entryKey);
		int[] indexes = new int[rowCount];
		for (int i = 0; i < rowCount; i++) {
			rows.addNew();
			indexes[i] = rows.size() - 1;
		}
		return indexes;
	}

	@Override
	public void beginInit() {
		initDepth++;
	}

	@Override
	public void endInit() {
		if (initDepth > 0) {
			initDepth--;
		}
	}
}
