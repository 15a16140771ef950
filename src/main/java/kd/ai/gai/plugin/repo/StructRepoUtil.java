/*
 * Provides fixed data-field keys for table repositories, plus batch acquire and release of
 * per-record locks through the platform DataMutex. Both lock methods build one parameter map per
 * record id in the group "default_netctrl", carrying the given entity key and operation key.
 * Failures are logged rather than thrown. Release builds its maps from the same entity key,
 * operation key and group that acquisition uses.
 */
package kd.ai.gai.plugin.repo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;

public class StructRepoUtil {

    private static final Log logger = LogFactory.getLog(GaiStructRepoTreeDataListPlugin.class);

    /**
     * 生成表格知识数据字段key编码
     */
    public static List<String> getDataFieldKeys(){
        // Produces 20 keys with two-digit numbers: i=7 gives "datafield07" and i=12 gives
        // "datafield12"; StructRepoTemplateUtil adds "_tag" to keys with this prefix.
        List<String> dataFieldKeys =  new ArrayList<>();
        for(int i=1;i<=20;i++){
            dataFieldKeys.add("datafield"+(i>=10?i:"0"+i));
        }
        return dataFieldKeys;
    }

    /**
     * 批量获取编辑控制
     */
    public static List<Object> batchRequireDataMutex(String entityKey, String operationKey, List<Object> dataPkIds) {
        // An empty id list returns an immutable empty list without creating a mutex.
        if (dataPkIds.isEmpty()) {
            return Collections.emptyList();
        }

        List<Object> successPkIds = new ArrayList<>(dataPkIds.size());
        Map<String, Boolean> mutexResult;
        String groupId = "default_netctrl";

        // Each request is strict. Only ids whose result is true are returned, parsed as Long from
        // the result keys, so the ids must be numeric once converted to strings. If acquisition or
        // parsing throws, the error is logged and the ids collected so far are returned, possibly
        // none.
        try (DataMutex dataMutex = DataMutex.create()) {
            List<Map<String, Object>> mutexRequireList = new ArrayList<>(dataPkIds.size());
            dataPkIds.forEach(pkId -> {
                Map<String, Object> requireParam = new HashMap<>();
                requireParam.put("entityKey", entityKey);
                requireParam.put("dataObjId", pkId.toString());
                requireParam.put("groupId", groupId);
                requireParam.put("operationKey", operationKey);
                requireParam.put("isStrict", true);
                requireParam.put("callSource", "default");
                mutexRequireList.add(requireParam);
            });

            mutexResult = dataMutex.batchrequire(mutexRequireList);
            mutexResult.forEach((key, value) -> {
                if (value) {
                    successPkIds.add(Long.parseLong(key));
                }
            });
        } catch (Exception ex) {
            logger.error("批量编辑 - 获取网络控制发生异常", ex);
        }

        return successPkIds;
    }

    /**
     * 批量释放编辑控制
     */
    public static void batchReleaseDataMutex(String entityKey, String operationKey, List<Object> dataPkIds) {
        // Release requests carry no isStrict or callSource entries. Ids whose release result is
        // false are only logged at info level, and exceptions are logged and swallowed, so callers
        // get no failure signal.
        try (DataMutex dataMutex = DataMutex.create()) {
            String groupId = "default_netctrl";

            List<Map<String, Object>> mutexReleaseList = new ArrayList<>(dataPkIds.size());
            dataPkIds.forEach(pkId -> {
                Map<String, Object> releaseParam = new HashMap<>();
                releaseParam.put("dataObjId", pkId.toString());
                releaseParam.put("groupId", groupId);
                releaseParam.put("entityKey", entityKey);
                releaseParam.put("operationKey", operationKey);
                mutexReleaseList.add(releaseParam);
            });

            Map<String, Boolean> mutexResult = dataMutex.batchRelease(mutexReleaseList);
            List<Object> failReleasePkIds = new ArrayList<>(mutexResult.size());
            mutexResult.forEach((key, value) -> {
                if (!value) {
                    failReleasePkIds.add(key);
                }
            });

            if (!failReleasePkIds.isEmpty()) {
                logger.info(String.format("表单[%s] 批量操作[%s] - 释放网络控制存在失败记录：%s", entityKey, operationKey,
                        failReleasePkIds));
            }
        } catch (Exception ex) {
            logger.error(String.format("表单[%s] 批量操作[%s] - 释放网络控制发生异常", entityKey, operationKey), ex);
        }
    }
}
