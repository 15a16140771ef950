/*
 * Builds an Excel import template for structured knowledge repositories, uploads it to the
 * attachment file service and returns the stored path. The layout is fixed: row 0 holds "entity
 * name # entity number" for the entity chosen by repo type, and row 1 holds red, wrapped tip text.
 * Row 2 holds field keys and row 3 holds display names, one column per field-map entry in its
 * iteration order. The table variant puts a mandatory "number" column first, followed by the given
 * data fields; the style map decides which name cells show red text.
 */
package kd.ai.gai.plugin.repo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.repo.constant.RepoConstant;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;

import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFComment;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class StructRepoTemplateUtil {

    /**
     * 创建表格数据导入模板
     */
    public static String createRepoTableDataImportTemplate(String repoNumber, List<String> dataFields, Map<String,
            String> nameMap) throws Exception {

        // A LinkedHashMap keeps insertion order, so "number" lands in column 0 and the data fields
        // follow in the order of dataFields. Only "number" gets MustInput; the other fields fall
        // back to FieldName. Display names are looked up in nameMap by key.
        Map<String, String> mapFieldName = new LinkedHashMap<>(0);
        Map<String, CellStyle> mapFieldSytle = new HashMap<>(0);
        mapFieldName.put("number", "编码");
        mapFieldSytle.put("number", CellStyle.MustInput);

        for (String fieldKey : dataFields) {
            String fieldName = nameMap.get(fieldKey);
            mapFieldName.put(fieldKey, fieldName);
        }
        return createRepoDataImportTemplate(RepoConstant.RepoType.TABLE, repoNumber, mapFieldName, mapFieldSytle);
    }

    /**
     * Chooses the name-cell style: MustInput gives a grey fill with red font, FieldName a grey
     * fill with wrapped text, and keys missing from the style map count as FieldName.
     */
    public enum CellStyle {
        MustInput,
        FieldName
    }

    /**
     * Overload with no per-field styles, so every name cell uses the FieldName style.
     */
    public static String createRepoDataImportTemplate(RepoConstant.RepoType repoType,
                                                      String repoNumber,
                                                      Map<String, String> fieldNameMap) throws Exception {
        return createRepoDataImportTemplate(repoType, repoNumber, fieldNameMap, new HashMap<>(0));
    }

    public static String createRepoDataImportTemplate(RepoConstant.RepoType repoType,
                                                      String repoNumber,
                                                      Map<String, String> fieldNameMap,
                                                      Map<String, CellStyle> fieldStyleMap) throws Exception {
        String entityNumber = "";
        String entityName = "";
        String repoName = "";

        // Only LEVEL and TABLE map to an entity; any other type leaves entity number, entity name
        // and repo name as empty strings, which then appear in the header and the file name.
        switch (repoType) {
            case LEVEL:
                entityNumber = "gai_repo_treedata";
                entityName = "层级知识数据";
                repoName = "层级知识库";
                break;

            case TABLE:
                entityNumber = "gai_table_repo";
                entityName = "表格知识";
                repoName = "表格知识库";
                break;

            default:
                break;
        }

        // A null style map is treated as empty, so the getOrDefault lookup below needs no null
        // check.
        if (fieldStyleMap == null) {
            fieldStyleMap = new HashMap<>(0);
        }

        XSSFWorkbook workbook = new XSSFWorkbook();

        XSSFSheet sheet = createSheet(workbook);
        // 创建表头 index [0,1]
        XSSFRow headRow = sheet.createRow(0);
        createHeader(workbook, sheet, headRow, entityName, entityNumber);

        // 创建字段标识行
        XSSFRow fieldKeyRow = sheet.createRow(2);
        // 创建表头标签
        XSSFRow fieldNameRow = sheet.createRow(3);
        int index = 0;
        // Both styles are created once per workbook and shared by every name cell, rather than
        // built per cell.
        XSSFCellStyle fieldNameStyle = getFieldNameStyle(workbook);
        XSSFCellStyle mustInputStyle = getMustInputCellStyle(workbook);
        for (Map.Entry<String, String> entry : fieldNameMap.entrySet()) {
            String fieldKey = entry.getKey();
            String fieldName = entry.getValue();
            CellStyle cellStyle = fieldStyleMap.getOrDefault(fieldKey, CellStyle.FieldName);

            XSSFCellStyle xssfCellStyle = fieldNameStyle;
            if (cellStyle == CellStyle.MustInput) {
                xssfCellStyle = mustInputStyle;
            }

            // 数据字段在模板中使用 _tag 后缀的标识
            if(fieldKey.startsWith("datafield")) {
                fieldKey = String.format("%s_tag", fieldKey);
            }

            // Key cells carry no style; only the name row is styled.
            createCell(fieldKeyRow, index, fieldKey, null);
            createCell(fieldNameRow, index, fieldName, xssfCellStyle);
            ++index;
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        // The name embeds the repo name and repo number: for a table repo with number R1, it is
        // 引入模板_表格知识库[R1]_知识数据引入.xlsx, stored under /struct/repo/.
        String fileName = String.format("引入模板_%s[%s]_知识数据引入.xlsx", repoName, repoNumber);
        String pathName = "/struct/repo/" + fileName;

        // The workbook is written into memory and read back as an input stream because the
        // FileItem passed to the upload takes an InputStream.
        OutputStream outputStream = new ByteArrayOutputStream();
        workbook.write(outputStream);
        InputStream inputStream = parse(outputStream);

        FileService fs = FileServiceFactory.getAttachmentFileService();
        // The method returns the path the file service reports for the upload.
        String path = fs.upload(new FileItem(fileName, pathName, inputStream));

        return path;
    }

    /**
     * Expects a ByteArrayOutputStream, and any other OutputStream fails the cast with
     * ClassCastException; the written bytes are copied into a new input stream that reads from the
     * start.
     */
    public static ByteArrayInputStream parse(OutputStream out) throws Exception {
        ByteArrayOutputStream baos = (ByteArrayOutputStream) out;
        ByteArrayInputStream swapStream = new ByteArrayInputStream(baos.toByteArray());
        return swapStream;
    }

    /**
     * Every column gets a default width of 30 characters so long field names and keys stay
     * readable.
     */
    private static XSSFSheet createSheet(XSSFWorkbook workbook) {
        XSSFSheet sheet = workbook.createSheet();
        sheet.setDefaultColumnWidth(30);
        return sheet;
    }

    private static XSSFCellStyle getFieldNameStyle(XSSFWorkbook workbook) {
        XSSFCellStyle style = workbook.createCellStyle();
        style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        style.setFillForegroundColor(HSSFColor.HSSFColorPredefined.GREY_40_PERCENT.getIndex());
        style.setWrapText(Boolean.TRUE);
        return style;
    }

    private static XSSFComment createComment(XSSFSheet sheet, String text) {
        XSSFDrawing drawing = sheet.createDrawingPatriarch();
        XSSFComment comment = drawing.createCellComment(new XSSFClientAnchor(0, 0, 0, 0, 3, 3, 5, 6));
        comment.setString(new XSSFRichTextString(text));
        return comment;
    }

    private static XSSFCellStyle getMustInputCellStyle(XSSFWorkbook workbook) {
        XSSFCellStyle style = workbook.createCellStyle();
        style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        style.setFillForegroundColor(HSSFColor.HSSFColorPredefined.GREY_40_PERCENT.getIndex());
        XSSFFont font = workbook.createFont();
        font.setColor(HSSFColor.HSSFColorPredefined.RED.getIndex());
        // 应用字体到样式
        style.setFont(font);
        return style;
    }

    /**
     * Row 0 gets the entity label in its first cell, and row 1 is created here with the red,
     * wrapped tip text in its first cell; the caller then places fields at rows 2 and 3.
     */
    private static void createHeader(XSSFWorkbook workbook, XSSFSheet sheet, XSSFRow row, String entityName,
                                     String entityNumber) {
        XSSFCell seqCell = row.createCell(0);
        seqCell.setCellValue(String.format("%s # %s", entityName, entityNumber));

        XSSFRow secondRow = sheet.createRow(1);
        XSSFCellStyle style = workbook.createCellStyle();
        XSSFFont font = workbook.createFont();
        font.setColor(HSSFColor.HSSFColorPredefined.RED.getIndex());
        style.setFont(font);
        style.setWrapText(Boolean.TRUE);
        XSSFCell tipCell = secondRow.createCell(0);
        String tips = "1、请将鼠标移到灰色标题行查看字段录入要求。\n" +
                "2、红色带星号（*）的字段为必录字段。\n" +
                "3、如需更新已有数据，请先按引入模板引出该数据，修改后再次引入。\n" +
                "#SetNULL（启用单元格输入NULL清空字段）";
        tipCell.setCellValue(tips);
        tipCell.setCellStyle(style);
    }

    /**
     * A null style leaves the cell with the workbook's default style.
     */
    private static void createCell(XSSFRow row, int index, String value, XSSFCellStyle cellStyle) {
        XSSFCell cell = row.createCell(index);
        cell.setCellValue(value);
        if (cellStyle != null) {
            cell.setCellStyle(cellStyle);
        }
    }

}
