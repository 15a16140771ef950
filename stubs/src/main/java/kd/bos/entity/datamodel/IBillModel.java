// Stand-in for the host's bill model: a data model that loads a stored bill by key.
package kd.bos.entity.datamodel;

public interface IBillModel extends IDataModel {
    void load(Object pk);

    Object getPKValue();
}
