// Stand-in of the host platform: the data model of a form (one DynamicObject of the form's entity).
package kd.bos.form;

import kd.bos.dataentity.entity.DynamicObject;

public interface IDataModel {
    Object getValue(String name);

    Object getValue(String name, int row);

    void setValue(String name, Object value);

    void setValue(String name, Object value, int row);

    int createNewEntryRow(String entryName);

    void deleteEntryData(String entryName);

    int getEntryRowCount(String entryName);

    DynamicObject getDataEntity(boolean includeEntry);
}
