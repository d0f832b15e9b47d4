// Stand-in for the platform's IDataModel, written from its callers.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

/**
 * The data behind a form: header fields and entry rows. setValue fires propertyChanged on the
 * form's plug-ins unless the model is between beginInit and endInit.
 */
public interface IDataModel {

	Object getValue(String key);

	Object getValue(String key, int rowIndex);

	void setValue(String key, Object value);

	void setValue(String key, Object value, int rowIndex);

	DynamicObject getDataEntity(boolean includeEntry);

	MainEntityType getDataEntityType();

	int getEntryRowCount(String entryKey);

	void deleteEntryData(String entryKey);

	int[] batchCreateNewEntryRow(String entryKey, int rowCount);

	void beginInit();

	void endInit();
}
