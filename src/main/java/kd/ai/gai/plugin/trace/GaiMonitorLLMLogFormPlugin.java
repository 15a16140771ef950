/*
 * Shows a summary of generation-step calls to large language models, grouped by model name, over a
 * date range that defaults to the last three months. The entry grid is swapped for an inner
 * EntryGrid subclass whose page fetch queries gai_log data, fills one row per model and sets four
 * summary labels: calls, average latency, tokens and failures. The date range is shared through
 * the page cache as formatted strings. These are written on form creation, on each date field
 * change and on the query button, and read back on each fetch. The service number-to-name map is
 * cached the same way at creation, and clicking a model's number opens a detail form for it in a
 * new tab.
 */
package kd.ai.gai.plugin.trace;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * Acts as its own hyperlink listener on the entry grid; registerListener wires it up after
 * onGetControl has put the custom grid in place.
 */
public class GaiMonitorLLMLogFormPlugin extends AbstractFormPlugin implements HyperLinkClickListener {

  private static final Log logger = LogFactory.getLog(GaiMonitorLLMLogFormPlugin.class);

  private static final String ENTRY_ENTITY = "entryentity";
  /**
   * Page cache key for the JSON map from service number to service name, written once in
   * afterCreateNewData and read on every fetch.
   */
  private static final String LLM_SERVICE_CHACHE_KEY = "llm_service_cache";

  private static final String CONTROL_DATE_RANGE = "daterange";

  /**
   * Column key of the service number; the hyperlink handler reacts only to this field.
   */
  private static final String CONTROL_SERVICE_NUMBER_COLUMN_NAME = "llm_service_number";
  private static final String GAI_LOG_LLM_ANA_DETAIL_FORM = "gai_log_llm_ana_detail";

  private static final String DATE_RANGE_START = "daterange_startdate";
  private static final String DATE_RANGE_END = "daterange_enddate";

  /**
   * Page cache keys for the range bounds as yyyy-MM-dd HH:mm:ss strings; an empty string means
   * that bound is not filtered.
   */
  private static final String START_DATE_CACHE = "start_date_cache";
  private static final String END_DATE_CACHE = "end_date_cache";

  /**
   * 查询按钮的顶部工具栏key
   */
  public static final String BTN_QUERY = "barquery";

  /**
   * 查询工具栏条面板的键
   */
  private static final String QUERY_TOOL_BAR = "querytoolbarap";

  @Override
  public void initialize() {
    super.initialize();
    // Marks the entry key as a custom control so that onGetControl below can replace its grid.
    this.getView().addCustomControls(new String[] {
        ENTRY_ENTITY
    });
  }

  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    // The cast holds because onGetControl hands back a TraceLLMGridControl for this key.
    TraceLLMGridControl gridControl = this.getControl(ENTRY_ENTITY);
    gridControl.addHyperClickListener(this);
    this.addItemClickListeners(QUERY_TOOL_BAR);
  }

  @Override
  public void onGetControl(OnGetControlArgs e) {
    super.onGetControl(e);
    String entryKey = e.getKey();
    if (entryKey.equalsIgnoreCase(ENTRY_ENTITY)) {
      Control oldGrid = e.getControl();
      if (oldGrid == null) {
        return;
      }
      // The custom grid is a non-static inner class, so its fetch can use this plugin's page
      // cache, labels and count queries; an existing instance is reused rather than rebuilt.
      TraceLLMGridControl newCustGrid;
      if (oldGrid instanceof TraceLLMGridControl) {
        newCustGrid = (TraceLLMGridControl) oldGrid;
      } else {
        newCustGrid = new TraceLLMGridControl();
      }
      newCustGrid.setView(this.getView());
      newCustGrid.setKey(entryKey);
      newCustGrid.setEntryKey(entryKey);
      // 设置强制不分页
      newCustGrid.setSplitPage(false);
      if (oldGrid instanceof EntryGrid) {
        // Columns are copied only when the custom grid has none, so reusing an already built grid
        // does not add them twice.
        if (newCustGrid.getItems().isEmpty()) {
          newCustGrid.getItems().addAll(((EntryGrid) oldGrid).getItems());
        }
        // 沿用原表格的每页行数
        newCustGrid.setPageRow(((EntryGrid) oldGrid).getPageRow());
      }
      e.setControl(newCustGrid);
    }
  }

  @Override
  public void afterCreateNewData(EventObject e) {
    super.afterCreateNewData(e);
    // Sets the default range and writes both cache bounds before any fetch can read them.
    setLast3Month(3);
    // 加载LLM服务名称
    List<Map<String, String>> list = queryLLMServices();
    Map<String, String> serviceData = transformLLMServices(list);
    // 将模型服务信息缓存起来
    this.getPageCache().put(LLM_SERVICE_CHACHE_KEY, JSONObject.toJSONString(serviceData));
    // 同时设置表格每页行数
    EntryGrid entry = this.getView().getControl(ENTRY_ENTITY);
    entry.setPageRows(entry.getPageRow());
  }

  @Override
  public void afterBindData(EventObject e) {
    super.afterBindData(e);

  }

  /**
   * Sets the range fields to run from midnight a given number of months before today to today at
   * 23:59:59 in the system zone, and mirrors both into the page cache; with 3, the start is
   * midnight three months back.
   */
  private void setLast3Month(int month) {

    // 获取DateRangeEdit控件
    DateRangeEdit edit = this.getControl(CONTROL_DATE_RANGE);
    String startKey = edit.getStartDateFieldKey();
    String endKey = edit.getEndDateFieldKey();

    // 获取当前日期
    LocalDate current = LocalDate.now();

    // 计算三个月前的日期
    LocalDate threeMonths = current.minusMonths(month);

    // 获取系统默认时区
    ZoneId zoneId = ZoneId.systemDefault();
    ZonedDateTime zonedDateTimeStart = threeMonths.atStartOfDay(zoneId);
    ZonedDateTime zonedDateTimeEnd = current.atStartOfDay(zoneId);

    // 将ZonedDateTime对象转换为Date对象
    Date startDate = Date.from(zonedDateTimeStart.toInstant());
    Date endDate = Date.from(zonedDateTimeEnd.toInstant());
    SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd");
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    // The end is rebuilt by formatting today's date and appending 23:59:59, so the whole current
    // day is included; if parsing failed, the end would stay at midnight.
    try {
      endDate = sdf.parse(String.format("%s 23:59:59", sdfDate.format(endDate)));
    } catch (ParseException e) {
      // 不处理异常
      logger.info("");
    }
    this.getModel().setValue(startKey, startDate);
    this.getModel().setValue(endKey, endDate);

    // Both bounds are cached in the same pattern that onFetchPageData parses, so the start is
    // stored with 00:00:00.
    String start = sdf.format(startDate);
    String end = sdf.format(endDate);
    // 缓存起来
    this.getPageCache().put(START_DATE_CACHE, start);
    this.getPageCache().put(END_DATE_CACHE, end);
  }

  @Override
  public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
    String fieldName = hyperLinkClickEvent.getFieldName();
    // Only the service number column opens details; its value is the model name the row was
    // grouped by, passed to the detail form as serviceNumber.
    if (StringUtils.equalsIgnoreCase(CONTROL_SERVICE_NUMBER_COLUMN_NAME, fieldName)) {
      int row = hyperLinkClickEvent.getRowIndex();
      DynamicObjectCollection collection = this.getModel().getEntryEntity(ENTRY_ENTITY);

      // The row index counts across pages and the collection holds every model, so it is used as
      // is: on page 2 with 20 rows per page, row 25 is index 25.
      DynamicObject rowData = collection.get(row);
      if (rowData != null) {
        String serviceNumber = rowData.getString(CONTROL_SERVICE_NUMBER_COLUMN_NAME);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(GAI_LOG_LLM_ANA_DETAIL_FORM);
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.setCustomParam("serviceNumber", serviceNumber);
        showParameter.setCaption(String.format("调用明细-%s", serviceNumber));
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
      }
    }
  }

  /**
   * 提示列表控制
   */
  class TraceLLMGridControl extends EntryGrid {

    /**
     * 提示区域和呈现列表区域的勾稽字段
     */
    private static final String ENTRY_ENTITY = "entryentity";

    /**
     * Page number and page size written by each fetch.
     */
    private static final String CACHE_CURRENT_PAGE_NUMBER = "current_page_number";
    private static final String CACHE_PAGE_ROW = "page_row";

    /**
     * Rebuilds the grid from scratch on every fetch: it clears the rows, filters generation steps
     * by the cached range, fills the four summary labels, adds one row per model and records
     * paging state. queryLLMCallData returns every model group.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected boolean onFetchPageData(int pageIndex, int pageRows) {

      // 获取当前form的数据
      DynamicObject dataEntity = getModel().getDataEntity(true);
      DynamicObjectCollection entryEntities =
          dataEntity.getDynamicObjectCollection(getKey());
      // 清空子集合现有行
      entryEntities.clear();
      // 筛选查询条件列表
      List<QFilter> qFilters = new ArrayList<>(0);

      // 从缓存里取时间范围，防止用户没点查询
      Date startDate = null;
      Date endDate = null;
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      String startDateCache = GaiMonitorLLMLogFormPlugin.this.getPageCache().get(START_DATE_CACHE);
      String endDateCache = GaiMonitorLLMLogFormPlugin.this.getPageCache().get(END_DATE_CACHE);
      // A missing, empty or unparsable cached string leaves that bound out of the filter, so with
      // both missing every generation step is counted.
      if (!StringUtils.isEmpty(startDateCache)) {
        try {
          startDate = sdf.parse(startDateCache);
        } catch (ParseException e) {
        }
      }
      if (!StringUtils.isEmpty(endDateCache)) {
        try {
          endDate = sdf.parse(endDateCache);
        } catch (ParseException e) {
        }
      }

      if (startDate != null) {
        QFilter start = new QFilter("entryentity.step_createtime", ">=", startDate);
        qFilters.add(start);
      }

      if (endDate != null) {
        QFilter end = new QFilter("entryentity.step_createtime", "<=", endDate);
        qFilters.add(end);
      }

      // 找生成模型调用日志
      QFilter step = new QFilter("entryentity.steptype", "=", "generation");
      qFilters.add(step);

      QFilter[] filters = qFilters.toArray(new QFilter[qFilters.size()]);
      Map<String, Object> res = queryLLMCallData(filters, pageIndex, pageRows);

      // The casts match what queryLLMCallData puts in the map: boxed ints for the counts and a
      // BigDecimal for the average.
      int count = (int) res.get("count");
      int allCount = (int) res.get("allCount");
      int totalToken = (int) res.get("totalToken");
      int failCount = (int) res.get("failCount");
      // Grouping pattern with no decimals: 12345 shows as 12,345, and the average latency is
      // already rounded to a whole number.
      DecimalFormat df = new DecimalFormat("#,###");
      BigDecimal allAvgLatency = (BigDecimal) res.get("allAvgLatency");

      Label allCountLabel = GaiMonitorLLMLogFormPlugin.this.getControl("llmtotal_count");
      allCountLabel.setText(df.format(allCount));

      Label avgLatencyLabel = GaiMonitorLLMLogFormPlugin.this.getControl("llm_avg_time");
      avgLatencyLabel.setText(df.format(allAvgLatency) + "ms");

      Label totalTokenLabel = GaiMonitorLLMLogFormPlugin.this.getControl("llm_token_total");
      totalTokenLabel.setText(df.format(totalToken));

      Label failCountLabel = GaiMonitorLLMLogFormPlugin.this.getControl("llmfail_count");
      failCountLabel.setText(df.format(failCount));

      List<Map<String, Object>> list = (List<Map<String, Object>>) res.get("list");
      DynamicObjectType dynamicObjectType =
          this.getModel().getEntryEntity(ENTRY_ENTITY).getDynamicObjectType();

      if (list != null && !list.isEmpty()) {
        // 服务信息
        IPageCache pageCache = GaiMonitorLLMLogFormPlugin.this.getPageCache();
        String serviceCache = pageCache.get(LLM_SERVICE_CHACHE_KEY);
        // Parsed from the JSON written in afterCreateNewData; if this yields null, the service
        // name column is left unset.
        Map<String, String> serviceData = JSONObject.parseObject(serviceCache, Map.class);

        for (Map<String, Object> data : list) {
          String modelName = (String) data.get("modelName");
          int total = (int) data.get("callCount");
          int token = (int) data.get("token");
          BigDecimal avgLatency = (BigDecimal) data.get("avgLatency");

          DynamicObject item = new DynamicObject(dynamicObjectType);
          item.set("llm_service_number", modelName);
          item.set("llm_total_call_count", total);
          item.set("llm_ava_call_time", avgLatency);
          item.set("llm_total_token_count", token);

          if (serviceData != null) {
            // A model with no enabled service of the same number, or with an empty name, shows its
            // model name instead.
            if (StringUtils.isEmpty(serviceData.get(modelName))) {
              item.set("llm_service_name", modelName);
            } else {
              item.set("llm_service_name", serviceData.get(modelName));
            }

          }

          entryEntities.add(item);
        }
      }
      // The rebuilt collection is pushed to the entry cache before the view refresh, so the grid
      // renders the new rows.
      this.getModel().updateEntryCache(entryEntities);
      this.getView().updateView(ENTRY_ENTITY);
      // Zero-based first row of the page: page 2 with 20 rows per page starts at 20.
      int startRowIndex = (pageIndex - 1) * pageRows;
      // 更新页面分页缓存信息
      GaiMonitorLLMLogFormPlugin.this.getPageCache().put(CACHE_CURRENT_PAGE_NUMBER, String.valueOf(pageIndex));
      GaiMonitorLLMLogFormPlugin.this.getPageCache().put(CACHE_PAGE_ROW, String.valueOf(pageRows));

      dataEntity.getDataEntityState().setEntryStartRowIndex(getKey(), startRowIndex);
      dataEntity.getDataEntityState().setEntryPageSize(getKey(), pageRows);
      // The row count is the number of distinct models from queryTotalCount; both it and the main
      // query group the same filtered rows by model name.
      dataEntity.getDataEntityState().setEntryRowCount(getKey(), count);

      return true;
    }

    /**
     * Runs the main grouped query and two count queries with the same filters. It returns a map
     * with the keys list, count, allCount, totalToken, allAvgLatency and failCount.
     */
    protected Map<String, Object> queryLLMCallData(QFilter[] filters, int pageIndex, int pageRows) {

      Map<String, Object> data = new HashMap<>(0);

      /**
       * 数据集
       */
      DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gai_log",
          " entryentity.totaltoken,entryentity.modelname,entryentity.latency,entryentity.steptype,entryentity.step_createtime,createtime ",
          filters, "createtime desc");

      // 扁平化
      String sql =
          "select entryentity.totaltoken,entryentity.modelname,entryentity.latency,entryentity.steptype,entryentity.step_createtime";
      // Selecting only entry columns turns the header query into one row per log entry, so the
      // grouping below works on individual calls.
      dataSet = dataSet.executeSql(sql);

      // 模型分组，求各自调用次数、平均耗时、总token数
      GroupbyDataSet groupbyDataSet = dataSet.groupBy(new String[] {"entryentity.modelname"});
      // Summing the constant 1 counts rows per model, giving its call count.
      groupbyDataSet = groupbyDataSet.sum("1", "total_count");
      groupbyDataSet = groupbyDataSet.avg("entryentity.latency", "avg_time");
      groupbyDataSet = groupbyDataSet.sum("entryentity.totaltoken", "token");

      DataSet llmDataSet = groupbyDataSet.finish();

      Iterator<Row> iterable = llmDataSet.iterator();

      List<Map<String, Object>> listDatas = new ArrayList<>(0);
      int allCount = 0;
      BigDecimal allLatency = new BigDecimal(0);
      int totalToken = 0;
      while (iterable.hasNext()) {
        Row rowData = iterable.next();
        String modelName = rowData.getString("entryentity.modelname");
        int total = rowData.getInteger("total_count");
        int token = rowData.getInteger("token");
        allCount = allCount + total;
        totalToken = totalToken + token;
        BigDecimal avgLatency = rowData.getBigDecimal("avg_time");
        // Per-model averages are added up here, not per-call latencies; the overall average below
        // divides this sum by the number of models.
        allLatency = allLatency.add(avgLatency);
        Map<String, Object> row = new HashMap<>(3);
        row.put("modelName", modelName);
        row.put("token", token);
        row.put("callCount", total);
        row.put("avgLatency", avgLatency);
        listDatas.add(row);
      }
      llmDataSet.close();
      dataSet.close();
      // This is the number of distinct model names, not the number of calls.
      int count = GaiMonitorLLMLogFormPlugin.this.queryTotalCount(filters);
      data.put("count", count);
      data.put("list", listDatas);
      data.put("allCount", allCount);
      BigDecimal avg = new BigDecimal(0);
      if (count != 0) {
        // Rounds half up to whole milliseconds: model averages 120.4 and 300.0 over 2 models give
        // 420.4 / 2 = 210.2, shown as 210. The count check avoids dividing by zero when no rows
        // match.
        avg = allLatency.divide(new BigDecimal(count), 0, BigDecimal.ROUND_HALF_UP);
      }
      data.put("allAvgLatency", avg);
      data.put("totalToken", totalToken);
      // 扁平化后错误码不等于0都是报错
      int failCount = GaiMonitorLLMLogFormPlugin.this.queryFailCount(filters);
      data.put("failCount", failCount);

      return data;
    }

  }

  /**
   * Runs the filtered query again, grouped by model name, and returns how many groups there are.
   */
  private int queryTotalCount(QFilter[] filters) {

    /**
     * 数据集
     */
    DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gai_log",
        " entryentity.modelname,createtime ", filters, "createtime desc");

    // 扁平化
    String sql = "select entryentity.modelname";
    dataSet = dataSet.executeSql(sql);

    // 按模型分组，统计模型数量
    GroupbyDataSet groupbyDataSet = dataSet.groupBy(new String[] {"entryentity.modelname"});
    DataSet llmDataSet = groupbyDataSet.finish();
    int count = llmDataSet.count("entryentity.modelname", false);
    llmDataSet.close();
    dataSet.close();
    return count;
  }

  /**
   * Counts flattened entry rows whose error code is not the string '0', under the same filters as
   * the grid.
   */
  private int queryFailCount(QFilter[] filters) {
    /**
     * 扁平化查询出错误码和模型名称
     */
    DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gai_log",
        " entryentity.errorcode,entryentity.modelname,createtime ", filters, "createtime desc");

    // 扁平化
    String sql = "select entryentity.errorcode,entryentity.modelname";
    dataSet = dataSet.executeSql(sql);

    DataSet resDataSet = dataSet.where("entryentity.errorcode != '0'");
    int count = resDataSet.count("entryentity.modelname", false);
    resDataSet.close();
    dataSet.close();
    return count;
  }

  @Override
  public void propertyChanged(PropertyChangedArgs e) {
    super.propertyChanged(e);
    // Keeps the cached bounds in step with the date fields, so a fetch uses the shown range even
    // before the query button is pressed; a cleared date stores an empty string, which drops that
    // bound.
    String fieldKey = e.getProperty().getName();
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    if (StringUtils.equalsIgnoreCase(fieldKey, DATE_RANGE_START)) {
      // 获取DateRangeEdit控件
      DateRangeEdit edit = this.getControl(CONTROL_DATE_RANGE);
      String startKey = edit.getStartDateFieldKey();
      Date startDate = (Date) this.getModel().getValue(startKey);
      String start = startDate == null ? "" : sdf.format(startDate);
      // 缓存起来
      this.getPageCache().put(START_DATE_CACHE, start);
    } else if (StringUtils.equalsIgnoreCase(fieldKey, DATE_RANGE_END)) {
      DateRangeEdit edit = this.getControl(CONTROL_DATE_RANGE);
      String endKey = edit.getEndDateFieldKey();
      Date endDate = (Date) this.getModel().getValue(endKey);
      String end = endDate == null ? "" : sdf.format(endDate);
      this.getPageCache().put(END_DATE_CACHE, end);
    }
  }

  @Override
  public void itemClick(ItemClickEvent evt) {
    super.itemClick(evt);
    String key = evt.getItemKey();
    // Only the query button is handled; other toolbar items fall through.
    switch (key) {
      case BTN_QUERY:
        this.query();
        break;
      default:
        break;
    }
  }

  /**
   * Reads the range from the model, writes it to the cache, then refetches with the grid's current
   * page size.
   */
  private void query() {

    // 获取DateRangeEdit控件
    DateRangeEdit edit = this.getControl(CONTROL_DATE_RANGE);

    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    String startKey = edit.getStartDateFieldKey();
    String endKey = edit.getEndDateFieldKey();

    Date endDate = (Date) this.getModel().getValue(endKey);
    Date startDate = (Date) this.getModel().getValue(startKey);

    String start = startDate == null ? "" : sdf.format(startDate);
    this.getPageCache().put(START_DATE_CACHE, start);

    String end = endDate == null ? "" : sdf.format(endDate);
    this.getPageCache().put(END_DATE_CACHE, end);

    // The cast relies on onGetControl having swapped in the custom grid.
    TraceLLMGridControl entry =
        GaiMonitorLLMLogFormPlugin.this.getView().getControl(ENTRY_ENTITY);

    // 查询返回列表
    int pageRow = entry.getPageRow();
    // A new query starts again at page 1.
    entry.onFetchPageData(1, pageRow);
  }

  /**
   * Loads services with status C and enable 1 and returns one number/name map per service; no
   * match gives an empty list.
   */
  private List<Map<String, String>> queryLLMServices() {

    List<Map<String, String>> datas = new ArrayList<>();

    // 加载可用的模型服务
    QFilter[] filters = new QFilter[2];

    QFilter status = new QFilter("status", "=", "C");
    QFilter enable = new QFilter("enable", "=", "1");
    filters[0] = status;
    filters[1] = enable;

    DynamicObject[] collection =
        BusinessDataServiceHelper.load("aicc_service", "id,number,name,status,enable", filters);
    if (collection != null && collection.length > 0) {
      for (DynamicObject service : collection) {
        String number = service.getString("number");
        String name = service.getString("name");
        Map<String, String> ser = new HashMap<>();
        ser.put("name", name);
        ser.put("number", number);
        datas.add(ser);
      }
    }
    return datas;
  }

  /**
   * Turns the list into a number-to-name map; a repeated number keeps the later entry's name, and
   * an empty or null list gives an empty map, cached as {}.
   */
  private Map<String, String> transformLLMServices(List<Map<String, String>> list) {
    Map<String, String> data = new HashMap<>(0);
    if (list != null && !list.isEmpty()) {
      for (Map<String, String> service : list) {
        String number = service.get("number");
        String name = service.get("name");
        data.put(number, name);
      }
    }

    return data;
  }

}
