// Stand-in for the host's import plug-in interface: the import hands its parameters and asks for the export type.
package kd.bos.entity.plugin;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public interface IImportPlugin {
    default void init(Map<String, Object> importParams) {
    }

    /** The type whose fields an export template holds; by default the bill's own type. */
    default MainEntityType getExportMainEntityType(String billFormId, DynamicObject templateData) {
        return EntityMetadataCache.getDataEntityType(billFormId);
    }
}
