/*
 * Turns structured repository records into StructRepo objects whose fields are sorted and named,
 * and writes a status and an error message onto table rows. The query methods load the record and
 * share toRepo and toFields for the mapping. The update methods load the rows by id, set both
 * columns and save them in one update.
 */
package kd.ai.gai.core.repo.helper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.ai.gai.core.repo.entity.StructRepo;
import kd.ai.gai.core.repo.entity.StructRepoField;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Reads structured repositories ({@code gai_struct_repo}) and writes the status of their table
 * rows ({@code gai_table_repo}).
 */
public final class GaiStructRepoHelper {
    private static final String REPO = "gai_struct_repo";
    private static final String TABLE_DATA = "gai_table_repo";

    private GaiStructRepoHelper() {
    }

    /** The repository with its fields; null when there is none with this id. */
    public static StructRepo queryStructRepo(Long repoId) {
        // A null id returns null without querying.
        if (repoId == null) {
            return null;
        }
        DynamicObject row = BusinessDataServiceHelper.loadSingle(repoId, REPO);
        return row == null ? null : toRepo(row);
    }

    /** The repository whose bill number is given; null when there is none. */
    public static StructRepo queryStructRepoByRepoNumber(String number) {
        // Matches on the record's number field.
        DynamicObject row = BusinessDataServiceHelper.loadSingle(REPO, new QFilter[]{new QFilter("number", "=", number)});
        return row == null ? null : toRepo(row);
    }

    /** The repository's fields in their order; an empty list when it has none. */
    public static List<StructRepoField> queryStructRepoFields(long repoId) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(repoId, REPO);
        // When there is no record, this returns a new empty list rather than null.
        return row == null ? new ArrayList<>() : toFields(row);
    }

    /** Sets the status of the table rows. */
    public static void batchUpdateTableDataStatusWithMessage(List<Long> dataIds, String status) {
        // Passes a null message, so any earlier error message on the rows is cleared.
        batchUpdateTableDataStatus(dataIds, status, null);
    }

    /** Sets the status and the error message of the table rows. */
    public static void batchUpdateTableDataStatus(List<Long> dataIds, String status, String errMsg) {
        if (dataIds == null || dataIds.isEmpty()) {
            return;
        }
        // Ids that have no row are skipped, and only the rows found are updated.
        DynamicObject[] rows = BusinessDataServiceHelper.load(TABLE_DATA, "id,datastatus,errormsg",
                new QFilter[]{new QFilter("id", "in", dataIds)});
        for (DynamicObject row : rows) {
            row.set("datastatus", status);
            row.set("errormsg", errMsg);
        }
        // Both columns are always written, so a null errMsg erases the stored message.
        SaveServiceHelper.update(rows);
    }

    private static StructRepo toRepo(DynamicObject row) {
        StructRepo repo = new StructRepo();
        repo.setRepoId(row.getLong("id"));
        repo.setNumber(row.getString("number"));
        repo.setRepoNumber(row.getString("reponumber"));
        repo.setRepoType(row.getString("repotype"));
        // When there is no source business object, the number becomes "" and the name becomes
        // null.
        DynamicObject source = row.getDynamicObject("srcbizobject");
        repo.setSourceBizObjectNumber(source == null ? "" : source.getString("number"));
        repo.setSourceBizObjectName(source == null ? null : new LocaleString(source.getString("name")));
        repo.setFields(toFields(row));
        return repo;
    }

    private static List<StructRepoField> toFields(DynamicObject row) {
        // Copies the entries into a new list so the sort does not reorder the record's own entry
        // collection.
        List<DynamicObject> entries = new ArrayList<>();
        DynamicObjectCollection rows = row.getDynamicObjectCollection("entryentity");
        if (rows != null) {
            entries.addAll(rows);
        }
        // Sorts by seq so that fields come out in their set order whatever the stored order is.
        entries.sort(Comparator.comparingInt(e -> e.getInt("seq")));
        List<StructRepoField> fields = new ArrayList<>(entries.size());
        for (DynamicObject entry : entries) {
            StructRepoField field = new StructRepoField();
            field.setId(entry.getLong("id"));
            // The column name comes from the index padded to two digits, so index 3 gives
            // datafield03 and index 12 gives datafield12.
            field.setFieldName(String.format("datafield%02d", entry.getInt("fieldindex")));
            field.setName(entry.getString("fieldname"));
            field.setDataType(entry.getString("datatype"));
            field.setFullIndex(entry.getBoolean("fullindex"));
            field.setEmbeddingIndex(entry.getBoolean("embedindex"));
            fields.add(field);
        }
        return fields;
    }
}
