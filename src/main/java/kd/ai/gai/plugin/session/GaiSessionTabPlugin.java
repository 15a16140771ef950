/*
 * Backs a session-history tab: a bill list whose rows are gai_log records grouped into one row per
 * session, filtered by a date range and an optional chat session id. Filters go from the form
 * fields into a JSON map in the page cache, through cacheQueryFilter, and are read back by
 * buildQueryFilters when the custom BillListDataProvider loads a page. A new page starts with
 * today's range (afterCreateNewData), and toolbar refresh or clear rewrites the cache before
 * reloading the list. The provider is attached in beforeBindData, which initialize subscribes to.
 * Hyperlinks open a session detail form, and the switchlist field swaps this tab for the trace
 * tab.
 */
package kd.ai.gai.plugin.session;

import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.domain.dto.agent.ChatSessionDTO;
import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.ai.gai.core.service.agent.ChatService;
import kd.ai.gai.core.util.ShowFormUtil;
import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeBindDataEvent;
import kd.bos.form.events.BeforeBindDataListener;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.CollectionUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;

/**
 * @Description: 对话历史
 *
 */
public class GaiSessionTabPlugin extends AbstractFormPlugin implements BeforeBindDataListener, HyperLinkClickListener {
    private static final Log logger = LogFactory.getLog(GaiSessionTabPlugin.class);
    /**
     * 会话清单
     */
    private final String SESSION_BILL_LIST = "sessionbilllist";
    private final String SESSION_FILTER_CONTROL = "sessionfiltercontainerap";
    /**
     * 刷新按钮的itemclick
     */
    private final String ITEM_CLICK_REFRESH = "sessionrefresh";
    /**
     * A second toolbar key that itemClick handles exactly like ITEM_CLICK_REFRESH.
     */
    private static final String ITEM_REFRESH = "refresh";
    /**
     * ALGO KEY
     */
    private static final String KEY_ALGO_KEY = "kd.ai.gai.plugin.session.GaiSessionTabPlugin.queryDataSet";
    private static final String CONTROL_DATE_RANGE = "daterange";
    /**
     * Page cache key for a JSON map with keys startTime, endTime and chatSessionId; written by
     * cacheQueryFilter and parsed by buildQueryFilters on every data load.
     */
    private static final String FILTER_CONDITION_CACHE = "filter_condition_cache";
    /**
     * 清除按钮
     */
    private static final String CONTROL_BTN_CLEAN = "barclear";


    @Override
    public void initialize() {
        super.initialize();
        // Subscribing here lets beforeBindData swap in the custom data provider before the list
        // first binds.
        BillList billList = getControl(SESSION_BILL_LIST);
        billList.addBeforeBindDataListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BillList billList = getControl(SESSION_BILL_LIST);
        //监听单据列表超链接
        billList.addHyperClickListener(this);
        //工具条监听
        addItemClickListeners("sessiontoolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String keyName = evt.getItemKey();
        // Refresh validates the range, caches the current fields and reloads; the list never reads
        // the form fields directly, only the cache.
        if (keyName.equals(ITEM_CLICK_REFRESH) || keyName.equals(ITEM_REFRESH)) {
            DateRangeEdit edit = this.getControl(CONTROL_DATE_RANGE);
            String startKey = edit.getStartDateFieldKey();
            String endKey = edit.getEndDateFieldKey();
            Date endDate = (Date) this.getModel().getValue(endKey);
            Date startDate = (Date) this.getModel().getValue(startKey);
            if (startDate == null || endDate == null) {
                this.getView().showTipNotification("请选择查询时间范围");
                return;
            }
            // A range longer than seven days is rejected: start at midnight and end exactly seven
            // days later gives start+7 equal to end, so before() is false and the query runs; one
            // second later it is refused.
            if (KDDateUtils.addDays(startDate, 7).before(endDate)) {
                this.getView().showTipNotification("最长可查看7天内的记录");
                return;
            }
            /* 缓存用户选择的筛选条件 */
            cacheQueryFilter();
            /* 根据用户选择的条件 刷新面板 */
            refreshBillList();
        } else if (keyName.equals(CONTROL_BTN_CLEAN)) {
            // Clearing resets the fields and cache to today's defaults, then reloads so the list
            // matches them.
            clearQueryCondition();
            refreshBillList();
        }

    }

    /**
     * Updating the list control makes it fetch data again, which reruns
     * BillListDataProvider.getData with whatever is in the page cache.
     */
    private void refreshBillList() {
        BillList billList = getControl(SESSION_BILL_LIST);
        /* 刷新单据列表 */
        this.getView().updateView(billList.getKey());
    }

    /**
     * 清除查询条件
     */
    private void clearQueryCondition() {
        DateRangeEdit edit = this.getControl(CONTROL_DATE_RANGE);
        String startKey = edit.getStartDateFieldKey();
        String endKey = edit.getEndDateFieldKey();
        /* 时间范围：今天的0时至今天的23:59:59 */
        this.getModel().setValue(startKey, KDDateUtils.today());
        // The end value is today's date formatted with a literal 23:59:59 time, so the default
        // range covers the whole current day.
        this.getModel().setValue(endKey, DateFormatUtils.format(KDDateUtils.now(), String.format("%s 23:59:59", "yyyy-MM-dd")));
        // An empty session id means buildQueryFilters adds no chatsessionid filter.
        this.getModel().setValue("schatsessionid", null);
        // Must run after the setValue calls so the cached JSON reflects the reset values rather
        // than the old ones.
        cacheQueryFilter();
    }

    /**
     * 清除查询条件
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Seeds the fields and the page cache on first load, so the initial list is limited to
        // today.
        super.afterCreateNewData(e);
        clearQueryCondition();
    }

    /**
     * 缓存用户设置的查询条件
     */
    private void cacheQueryFilter() {
        DateRangeEdit edit = this.getControl(CONTROL_DATE_RANGE);
        String startKey = edit.getStartDateFieldKey();
        String endKey = edit.getEndDateFieldKey();
        // This pattern must match the SimpleDateFormat in buildQueryFilters, or the parse there
        // fails and the bound is silently dropped.
        String start = DateFormatUtils.format((Date) this.getModel().getValue(startKey), "yyyy-MM-dd HH:mm:ss");
        String end = DateFormatUtils.format((Date) this.getModel().getValue(endKey), "yyyy-MM-dd HH:mm:ss");
        /* 把查询条件以 JSON 形式放到页面缓存里 */
        Map<String, String> filterCondition = new HashMap<>();
        filterCondition.put("startTime", start);
        filterCondition.put("endTime", end);
        filterCondition.put("chatSessionId", (String) this.getModel().getValue("schatsessionid"));
        this.getPageCache().put(FILTER_CONDITION_CACHE, JSONObject.toJSONString(filterCondition));
    }
    
    @Override
	public void beforeBindData(BeforeBindDataEvent beforeBindDataEvent) {
    	super.beforeBindData(beforeBindDataEvent);
    	// The listener is added on each bind, and each call hands the list a new
    	// BillListDataProvider.
    	BillList billList = getControl(SESSION_BILL_LIST);
    	//注册自定ListDataProvider
        //自定义ListDataProvider参考下方BillListDataProvider类
    	billList.addCreateListDataProviderListener(new CreateListDataProviderListener() {
    	    public void createListDataProvider(BeforeCreateListDataProviderArgs args) {
    	        args.setListDataProvider(new BillListDataProvider());
    	    }
    	});
    }
    
    /**
     * Turns the cached JSON into filters: startTime gives createtime >= start, endTime gives
     * createtime <= end, and a non-empty chatSessionId gives an equality filter; keys match
     * case-insensitively. With no cache entry the list is empty, and an unparseable date just
     * omits that bound.
     */
    private List<QFilter> buildQueryFilters() {
        // 查询缓存的查询条件
    	String condition = getPageCache().get(FILTER_CONDITION_CACHE);
        List<QFilter> filters = new ArrayList<>(0);
        if (!StringUtils.isEmpty(condition)) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Map<String, String> cons = JSONObject.parseObject(condition, Map.class);
            cons.forEach((queryKey, qeuryValue) -> {
                if (StringUtils.equalsIgnoreCase(queryKey, "startTime")) {
                    if (!StringUtils.isEmpty(qeuryValue)) {
                        Date startDate = null;
                        try {
                            startDate = sdf.parse(qeuryValue);
                        } catch (ParseException e) {
                            // do nothing
                        }
                        if (startDate != null) {
                            /* 创建时间 >= startDate */
                            QFilter start = new QFilter("createtime", ">=", startDate);
                            filters.add(start);
                        }
                    }
                } else if (StringUtils.equalsIgnoreCase(queryKey, "endTime")) {
                    if (!StringUtils.isEmpty(qeuryValue)) {
                        Date endDate = null;
                        try {
                            endDate = sdf.parse(qeuryValue);
                        } catch (ParseException e) {
                            // do nothing
                        }
                        if (endDate != null) {
                            /* 创建时间 <= endDate */
                            QFilter end = new QFilter("createtime", "<=", endDate);
                            filters.add(end);
                        }
                    }
                }else if (StringUtils.equalsIgnoreCase(queryKey, "chatSessionId") && kd.bos.dataentity.utils.StringUtils.isNotEmpty(qeuryValue)) {
                        QFilter chatSessionIdQFilter = new QFilter("chatsessionid", "=", qeuryValue);
                        filters.add(chatSessionIdQFilter);
                }
            });
        }

        return filters;
    }
    
    
	@Override
	public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
		String fieldName = hyperLinkClickEvent.getFieldName();
		// The event source is the session list, so the current row's primary key is the id that
		// getData copied into each grouped row.
		BillList billList = (BillList)hyperLinkClickEvent.getSource();
		ListSelectedRow selectedRow = billList.getCurrentSelectedRowInfo();
		long pkId = (Long)selectedRow.getPrimaryKeyValue();
		DynamicObject rowData = BusinessDataServiceHelper.loadSingle(pkId, "gai_log");
		// The first comparison is case-sensitive and the second is not; the number column shows
		// the chat session id (see datasetToDynamicObjectCollection), so both columns open the
		// same detail.
		if (kd.bos.dataentity.utils.StringUtils.equals(fieldName, "sessionid") || kd.bos.dataentity.utils.StringUtils.equalsIgnoreCase(fieldName, "number")) {
			long sessionId = rowData.getLong("sessionid");
			String chatSessionId = rowData.getString("chatsessionid");
			final FormShowParameter showParameter = new FormShowParameter();
	        // Detail form opens read-only and receives the numeric session id, the chat session id
	        // and an origin marker of session.
	        showParameter.setFormId("gai_log_view");
	        showParameter.setStatus(OperationStatus.VIEW);
	        showParameter.setCustomParam("id", sessionId);
	        showParameter.setCustomParam("chatSessionId",chatSessionId);
	        showParameter.setCustomParam("origin", "session");
	        // The caption uses at most the first 8 characters of the chat session id; an empty
	        // id gives an empty suffix.
	        showParameter.setCaption(String.format("会话详情-%s", StringUtils.left(StringUtils.defaultString(chatSessionId), 8)));
      		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
     		this.getView().showForm(showParameter);
		}
	}


    /**
     * Inner (non-static) so it can call the plugin's buildQueryFilters and getControl; it replaces
     * the list's default query with a grouped, paged one.
     */
    public class BillListDataProvider extends ListDataProvider {
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            // Filters from the list's own filter panel come first; the cached date and session
            // filters are appended after them.
            List<QFilter> qFilters = super.getQFilters();
            /* 构建页面上用户选择的查询条件 */
            List<QFilter> timeQFilter = buildQueryFilters();
            qFilters.addAll(timeQFilter);
            /* 当前用户的权限过滤 */
            QFilter dataQFilter = PermissionServiceHelper.getOperationRuleFilter("gai", "gai_log", "view", new StringBuilder("无权限访问"));

            /* 把前端页面上显示的字段替换&过滤 */
            Map<String, String> propMapper = new HashMap<>();
            // The list shows traceinput, tracetoken and number, but the grouped data holds
            // creator.name, createorg.name and chatsessionid in those columns, so filters on the
            // shown names are rewritten to the real fields.
            propMapper.put("traceinput", "creator.name");
            propMapper.put("tracetoken", "createorg.name");
            propMapper.put("number", "chatsessionid");
            
            // Rewritten filters replace the originals at the same index, keeping the list size;
            // the appended createtime and chatsessionid filters are not in the map and pass
            // through unchanged.
            int len = qFilters.size();
            for (int i = 0; i < len; i++) {
                QFilter qFilter = qFilters.get(i);
                String fieldName = qFilter.getProperty();
                if (propMapper.containsKey(fieldName)) {
                    QFilter tmpFilter = new QFilter(propMapper.get(fieldName), qFilter.getCP(), qFilter.getValue());
                    qFilters.set(i, tmpFilter);
                }
            }
            if (dataQFilter != null) {
                qFilters.add(dataQFilter);
            }
            QFilter[] filters = qFilters.toArray(new QFilter[0]);

            /* 执行SQL查询 */
            DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gai_log", "sessionid, chatsessionid, cloudid, appid,createtime,createorg.name,creator.name,0 as tracenum,prompt,process ", filters, null);
            // Collapses logs into one row per session: tracenum counts its log rows and createtime
            // becomes the earliest, so three logs of one session yield one row with tracenum 3.
            String sql = "select sessionid, chatsessionid, cloudid, appid,createorg.name,creator.name,count(1) as tracenum,min(createtime) as createtime  group by sessionid, chatsessionid, cloudid, appid,createorg.name,creator.name";
            // Newest sessions come first, by their earliest log time.
            DataSet metricDataSet = dataSet.executeSql(sql).orderBy(new String[]{"createtime desc"});
            /* 缓存查询结果 */
            CacheHint hint = new CacheHint();
            // Cached result lives for 600000 ms, i.e. ten minutes.
            hint.setTimeout(600000L);
            CachedDataSet cachedOriginDataSet = metricDataSet.cache(hint);
            /* 设置分页 */
            Algo algo = Algo.create(KEY_ALGO_KEY);
            DataSet countDataSet = cachedOriginDataSet.toDataSet(algo, false);
            int totalSize = countDataSet.count("sessionid", true);
            countDataSet.close();
            // When the requested start is past the data, jump to the last page: total 45 and limit
            // 20 give (45-1)/20 = 2 by integer division, start 40 and page index 3; total 0 gives
            // page 0, start 0, index 1.
            if (start > totalSize) {
                double pageHandle = (totalSize - 1) / limit;
                int page = (int) Math.ceil(pageHandle);
                // 获取最后一页的开始行号
                start = page * limit;
                // 跳到最后一页
                BillList billList = GaiSessionTabPlugin.this.getControl(SESSION_BILL_LIST);
                billList.getEntryState().setCurrentPageIndex(page + 1);
            }
            // 把查询结果转换成DyanmicObjectCollection
            DynamicObjectCollection resultCollection = this.datasetToDynamicObjectCollection(cachedOriginDataSet, start, limit);
            // Grouped rows carry no primary key, so one gai_log id per sessionid is looked up and
            // stored as id; hyperLinkClick relies on it to load the record.
            for (DynamicObject dynamicObject : resultCollection) {
            	long sessionid = (Long)dynamicObject.get("sessionid");
            	QFilter qFilter = new QFilter("sessionid","=",sessionid);
        		DynamicObject newObject = QueryServiceHelper.queryOne("gai_log", "id", qFilter.toArray());
        		long pkId = (Long)newObject.get("id");
            	dynamicObject.set("id", pkId);
			}
            // If the page is empty, the collection is replaced by a gai_log query on a fixed
            // sessionid, so the list gets a collection built from gai_log fields.
            if (resultCollection.size() == 0) {
                /* 此句话是给前台一个空表的感觉 */
                QFilter nullFilter = new QFilter("sessionid", "=", 1111);
                resultCollection = QueryServiceHelper.query("gai_log", "sessionid, cloudid, appid", nullFilter.toArray());
            }
            // Safe to close here because the page was already copied out of the cached dataset.
            metricDataSet.close();
            dataSet.close();
            getQueryResult().setNumberFormatProvider(new NumberFormatProvider(new ArrayList<>(), resultCollection));
            getQueryResult().setCollection(resultCollection);
            // The pager total is the grouped session count, not the size of this page.
            getQueryResult().setDataCount(totalSize);
            return resultCollection;
        }

        /**
         * datasetToDynamicObjectCollection
         *
         * @param cachedOriginDataSet cachedOriginDataSet
         * @param start               开始行号
         * @param limit               每页条数
         * @return DynamicObjectCollection
         */
        public DynamicObjectCollection datasetToDynamicObjectCollection(CachedDataSet cachedOriginDataSet, int start, int limit) {
            // A fresh DataSet is drawn from the cached one so it can be iterated from its first
            // row.
            Algo algo = Algo.create(KEY_ALGO_KEY);
            DataSet tempDataSet = cachedOriginDataSet.toDataSet(algo, false);
            Field[] fields = tempDataSet.getRowMeta().getFields();
            DynamicObjectCollection collection = new DynamicObjectCollection();
            /* 动态字段个数 */
            int fieldLength = fields.length;
            // index counts rows read, starting at 1, and dataCount counts rows kept: with start 20
            // and limit 20, rows 1–20 are skipped, rows 21–40 are copied and the 41st ends the
            // loop.
            int index = 0;
            /* 数据行数遍历 */
            int dataCount = 0;
            Iterator<Row> rowIterator = tempDataSet.iterator();
            while (rowIterator.hasNext()) {
                ++index;
                Row rowData = rowIterator.next();
                /* 复制dataset到dynamicobject line by line */
                if (index <= start) {
                	continue;
                } else if (dataCount >= limit) {
                   break;
                }
                
                // Each grouped row becomes a gai_log object; createorg.name, creator.name and
                // chatsessionid go into tracetoken, traceinput and number, the reverse of
                // getData's filter mapping, and every other column keeps its name.
                DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("gai_log");
                String chatSessionId = "";
                for (int i = 0; i < fieldLength; i++) {
                    String key = fields[i].getName();
                    if (key.equals("createorg.name")) {
                        dynamicObject.set("tracetoken", rowData.get(key));
                    } else if (key.equals("creator.name")) {
                        dynamicObject.set("traceinput", rowData.get(key));
                    } else if (key.equals("chatsessionid")) {
                    	chatSessionId = (String) rowData.get(key);
                    	dynamicObject.set("number", chatSessionId);
                    } else {
                        Object value = rowData.get(key);
                        dynamicObject.set(key, value);
                    }
                }
                collection.add(dynamicObject);
                ++dataCount;
            }
            tempDataSet.close();
            
            List<String> chatSessionIdList = new ArrayList<>();
            // Session titles are fetched in one batch for the non-empty chat session ids on this
            // page only.
            if (CollectionUtils.isNotEmpty(collection)) {
        		for (DynamicObject dynamicObject : collection) {
        			String chatSessionId = dynamicObject.getString("number");
					if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(chatSessionId)) {
						chatSessionIdList.add(chatSessionId);
					}
				}
        		Map<String,Map<String,String>> userQuestionMap = queryUserQuestionMap(chatSessionIdList);
        		Map<String, String> chatSessionTitleMap = userQuestionMap.get("chatSessionTitleMap");
        		for (DynamicObject dynamicObject : collection) {
        			String chatSessionId = dynamicObject.getString("number");
					if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(chatSessionId)) {
						// Sessions the service does not return get an empty name.
						dynamicObject.set("name", chatSessionTitleMap.getOrDefault(chatSessionId, ""));
					}
        		}
        	}

            return collection;
        }
        
        
        /**
         * Returns a map with the single key chatSessionTitleMap, mapping each chat session id to
         * its last user message, or its title when that message is empty; an empty id list skips
         * the service call and yields an empty inner map.
         */
        private Map<String, Map<String, String>> queryUserQuestionMap(List<String> chatSessionIdList) {
    		Map<String, Map<String, String>> map = new HashMap<>();
    		Map<String,String> chatSessionDTOMap= new HashMap<>(20);
    		if (CollectionUtils.isNotEmpty(chatSessionIdList) && CollectionUtils.isNotEmpty(chatSessionIdList)) { 
    			List<ChatSessionDTO> chatSessionList = ChatService.getChatSessionList(chatSessionIdList);
    			for (ChatSessionDTO chatSessionDTO : chatSessionList) {
    				chatSessionDTOMap.put(chatSessionDTO.getId(), kd.bos.dataentity.utils.StringUtils.isNotEmpty(chatSessionDTO.getLastUserMessage())? chatSessionDTO.getLastUserMessage() : chatSessionDTO.getTitle());
    			}
    		}
    		
    		map.put("chatSessionTitleMap", chatSessionDTOMap);
    		return map;
        	
        }
        
        
    }
    
    

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propertyName = e.getProperty().getName();

		// The switchlist field swaps the current form for the trace tab or this session tab, both
		// captioned the same.
		if ("switchlist".equals(propertyName)) {
			// Only the first change set entry is read for the new value.
			String value = (String) e.getChangeSet()[0].getNewValue();
			
			if ("trace".equalsIgnoreCase(value)) {
				ShowFormUtil.showFormInCurrentForm(this.getView(), GaiFormIdEnum.GAI_TRACE_TAB.getId(), "会话日志");
			} else if ("session".equalsIgnoreCase(value)) {
			    ShowFormUtil.showFormInCurrentForm(this.getView(), GaiFormIdEnum.GAI_SESSION_TAB.getId(), "会话日志");
			}
		}
	}
    
    
}
