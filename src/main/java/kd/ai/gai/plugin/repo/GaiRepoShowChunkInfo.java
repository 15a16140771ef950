/*
 * Shows the text chunks of one file in one repository. afterBindData reads showRepoId and
 * showFileId from the form's custom parameters and queries gai_text_chunk for matching rows,
 * ordered by pageid then order. It fills one chunk_info entry row per chunk with its id and a
 * 1-based position. Clicking an entry row looks up that chunk's content_tag by id and puts it into
 * the chunk_content field.
 */
package kd.ai.gai.plugin.repo;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class GaiRepoShowChunkInfo extends AbstractFormPlugin implements RowClickEventListener {

    private static Log LOGGER = LogFactory.getLog(GaiRepoInfoPlugin.class);


    // Define the entry
    private static final String chunk_id = "chunkid";
    private static final String chunk_content = "chunk_content";
    private static final String chunk_order = "chunk_order";

    // Entry code used in control acquisition
    private static final String chunk_info = "chunk_info";


    @Override
    public void registerListener(EventObject e) {
        EntryGrid entryGrid = this.getView().getControl(chunk_info);
        entryGrid.addRowClickListener(this); // 选中行点击事件
    }

    @Override
    public void afterBindData(EventObject e) {
        // Get the incoming dynamic object information
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Object repoId = parameter.getCustomParam("showRepoId");
        Object fileId = parameter.getCustomParam("showFileId");

        String selectFields = String.join(",", "id", "order");
        QFilter filter = new QFilter("repoid", "=", repoId).and("fileid", "=", fileId);
        // Sorts by pageid first and then by order within a page; the ASC applies to order.
        String order = String.format("%s,%s ASC ", "pageid", "order"); // 排序规则
        DynamicObjectCollection chunkInfos = QueryServiceHelper.query("gai_text_chunk", selectFields, new QFilter[]{filter}, order);



        // Get the chunks of the file in the knowledge base and fill the chunkid and chunk_order fields of the chunk_info entry
        if(Objects.nonNull(chunkInfos) && chunkInfos.size() > 0){
            // Rows are created in one batch first, so setValue can address them by index 0 to
            // size-1 in the same order as the query result.
            this.getModel().batchCreateNewEntryRow(chunk_info, chunkInfos.size());
            for(int i = 0; i < chunkInfos.size(); i++){
                DynamicObject chunkInfo = chunkInfos.get(i);
                this.getModel().setValue(chunk_id, chunkInfo.getLong("id"), i);
                // The position comes from the loop index, not from the stored order field. For
                // example, the third chunk after sorting shows 3.
                this.getModel().setValue(chunk_order, i+1, i);
            }
            this.getView().updateView(chunk_info);
        }
    }



    @Override
    public void entryRowClick(RowClickEvent evt) {

        int row = evt.getRow();
        Object chunkIdO = this.getModel().getValue("chunkid", row);

        if(chunkIdO != null){
            // The cast assumes the chunkid cell holds a Long, as written in afterBindData.
            long chunkId = (long) chunkIdO;
            // Get chunking table information - DynamicObject form object, and only query the content_tag field

            DynamicObject textInfo = QueryServiceHelper.queryOne("gai_text_chunk", "content_tag",
                    new QFilter[]{new QFilter("id", "=", chunkId)});
            String contenTag = textInfo.getString("content_tag");
            // Set without a row index, so one chunk_content value is replaced on every row click.
            this.getModel().setValue(chunk_content, contenTag);
        }
    }
}
