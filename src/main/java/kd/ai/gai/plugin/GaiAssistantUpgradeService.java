/*
 * Copies assistant configuration rows into the localized config table as zh_CN entries during an
 * upgrade. Each source row becomes a prepared insert keyed by its FID. FIDs that already have any
 * localized row are dropped, and the remaining inserts run in one new transaction. The result
 * reports success with the inserted FIDs, or failure with the exception message.
 */
package kd.ai.gai.plugin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.id.ID;
import kd.bos.portal.util.SerializationUtils;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class GaiAssistantUpgradeService implements IUpgradeService {


    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        String sql= "select FID,FOPENINGSPEECH,FPERSONA,FNAME,FINTRODUCE from t_gai_assistant_config";
        String algoKey = this.getClass().getName() + ".query_t_gai_assistant_config";
        DBRoute aidb = DBRoute.of("aidb");
        try(DataSet dataSet=DB.queryDataSet(algoKey,aidb,sql)){
            // Keyed by FID, so a duplicated FID in the source keeps only its last insert, and
            // removing a key later cancels that row's insert.
            Map<Long,SqlBuilder> map=new HashMap<>(10);
            while (dataSet.hasNext()){
                Row row=dataSet.next();
                long fid=row.getLong(0);
                // Empty or null text becomes a single space, so every insert gets a non-empty
                // value for these four columns.
                String FOPENINGSPEECH=StringUtils.isNotEmpty(row.getString(1))? row.getString(1):" ";
                String FPERSONA=StringUtils.isNotEmpty(row.getString(2))? row.getString(2):" ";
                String FNAME=StringUtils.isNotEmpty(row.getString(3))? row.getString(3):" ";
                String FINTRODUCE=StringUtils.isNotEmpty(row.getString(4))? row.getString(4):" ";
                SqlBuilder sb=new SqlBuilder();//INSERT INTO 表名（字段1，字段2，字段3 ）VALUES（值1，值2，值3 ）;
                sb.append("INSERT INTO t_gai_assistant_config_l(FID,FPKID,FLOCALEID,FOPENINGSPEECH,FPERSONA,FNAME,FINTRODUCE) VALUES(?,?,?,?,?,?,?)",fid,ID.genStringId(),"zh_CN",FOPENINGSPEECH,FPERSONA,FNAME,FINTRODUCE);
                map.put(fid,sb);
            }
            if(!map.isEmpty()){
                SqlBuilder sb=new SqlBuilder().append("select FID from t_gai_assistant_config_l where ");
                // Any localized row for an FID counts, whatever its locale. For example, source
                // FIDs 1, 2 and 3 with 2 already present leave inserts for 1 and 3 only.
                sb.appendIn("fid",map.keySet().toArray(new Long[0]));
                try(DataSet ds=DB.queryDataSet(algoKey, aidb, sb)){
                    while (ds.hasNext()){
                        Row row=ds.next();
                        map.remove(row.getLong(0));
                    }
                }
                try(TXHandle tx= TX.requiresNew()){
                    try{
                    for (SqlBuilder sqlBuilder:map.values()
                         ) {
                        DB.execute(aidb,sqlBuilder);
                    }
                    }catch (Exception e) {
                        // Rolls back every insert of this run and rethrows, so the outer catch
                        // records the failure.
                        tx.markRollback();
                        throw e;
                    }
                }
                // Lists only the FIDs actually inserted. If all were already present, the list is
                // empty but the run still succeeds.
                result.setLog("GaiAssistantUpgradeService data update success, updateIds:"+ SerializationUtils.toJsonString(map.keySet()));
            }else {
                result.setLog("GaiAssistantUpgradeService no data upgrade");
            }
            result.setSuccess(true);
        }catch (Exception e) {
            result.setErrorInfo(e.getMessage());
            result.setLog(e.getMessage());
            result.setSuccess(false);
        }
        return result;
    }

}
