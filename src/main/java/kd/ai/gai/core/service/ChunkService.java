package kd.ai.gai.core.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.domain.dto.Chunk;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The text chunks of the document repositories (gai_text_chunk).
 */
public final class ChunkService {
    private ChunkService() {
    }

    /** The chunks with the given ids, in the order of the ids; ids of no chunk are skipped. */
    public static List<Chunk> getByList(List<Long> ids) {
        List<Chunk> chunks = new ArrayList<>();
        if (ids == null || ids.isEmpty()) {
            return chunks;
        }
        Map<Long, Chunk> byId = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("gai_text_chunk", "id,repoid,fileid,content_tag",
                new QFilter[]{new QFilter("id", "in", ids)})) {
            Chunk chunk = new Chunk();
            chunk.setId(row.getLong("id"));
            chunk.setRepoId(row.getLong("repoid"));
            chunk.setFileId(row.getLong("fileid"));
            chunk.setContent(row.getString("content_tag"));
            byId.put(chunk.getId(), chunk);
        }
        for (Long id : ids) {
            Chunk chunk = byId.get(id);
            if (chunk != null) {
                chunks.add(chunk);
            }
        }
        return chunks;
    }
}
