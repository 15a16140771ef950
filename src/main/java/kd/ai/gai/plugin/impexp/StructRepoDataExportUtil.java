/*
 * Rewrites an exported knowledge-data workbook in place so its custom columns match a repository's
 * fields. Row index 2 of "sheet1" is read as the header of field keys. Each datafield column whose
 * key is not a listed field's "_tag" key is deleted, and the listed fields' columns then move to
 * the start of the datafield block in list order. The workbook is written back over the same file.
 */
package kd.ai.gai.plugin.impexp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import kd.ai.gai.core.repo.entity.StructRepoField;
import kd.bos.dataentity.entity.LocaleString;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class StructRepoDataExportUtil {

    /**
     * A null file leaves nothing to do. The order of repoFieldList decides the final column order.
     */
    public static void exportFields(File file, List<StructRepoField> repoFieldList) {
        if(file == null){
            return;
        }
        try{
            try (FileInputStream fis = new FileInputStream(file); Workbook wb = new XSSFWorkbook(fis)) {
                Map<String, LocaleString> mapFieldNames = new HashMap<>();
                repoFieldList.forEach(field->{
                    mapFieldNames.put(field.getFieldName()+"_tag",new LocaleString(field.getName()));
                });
                Sheet sheet = wb.getSheet("sheet1");
                Row headerRow = sheet.getRow(2);
                int maxColIndex = headerRow.getLastCellNum();
                // Columns are pushed in ascending order and popped in descending order. Deleting
                // the right-most column first keeps the indices still in the stack valid.
                Stack<Integer> deleteColIndex = new Stack<>();
                for (int i = 0; i < maxColIndex; i++) {
                    String headerFiledName = headerRow.getCell(i).getStringCellValue();
                    if(headerFiledName.startsWith("datafield") && !mapFieldNames.containsKey(headerFiledName)){
                        deleteColIndex.push(i);
                    }
                }
                // Header cells left after deletion, e.g. 10 header cells with 3 removed leaves 7;
                // the rescan below stops there.
                int newMaxColIndex = maxColIndex - deleteColIndex.size();
                int maxRow = sheet.getLastRowNum();
                while(!deleteColIndex.isEmpty()){
                    int col = deleteColIndex.pop();
                    // Rows 0 and 1, above the header, are left as they are, and rows that end
                    // before the column are skipped.
                    for (int i = 2; i <= maxRow; i++) {
                        Row row = sheet.getRow(i);
                        int curRowMaxCol = row.getLastCellNum();
                        if(col >= curRowMaxCol){
                            continue;//该行已经没有相应的列，不需要进行单元格操作。
                        }
                        row.removeCell(row.getCell(col));
                        // Shifting the cells right of the removed one left by one closes the gap,
                        // so later columns keep consecutive indices.
                        row.shiftCellsLeft(col+1, curRowMaxCol,1);
                    }
                }
                Map<String,Integer> mapFieldColIndex = new HashMap<>();
                int iFirstDataFieldColIndex = -1;
                for (int i = 0; i < newMaxColIndex; i++) {
                    String headerFiledName = headerRow.getCell(i).getStringCellValue();
                    if(headerFiledName.startsWith("datafield")){
                        if(iFirstDataFieldColIndex < 0){
                            iFirstDataFieldColIndex = i;
                        }
                        mapFieldColIndex.put(headerFiledName,i);
                    }
                }
                int insertCols = repoFieldList.size();
                for (int i = 2; i <= maxRow; i++) {
                    Row row = sheet.getRow(i);
                    int curRowMaxCol = row.getLastCellNum();
                    // Opens insertCols empty slots at the first datafield column. With the block
                    // starting at 4 and 3 fields, a cell at 5 moves to 8, which
                    // oldIndex+insertCols then finds.
                    row.shiftCellsRight(iFirstDataFieldColIndex, curRowMaxCol, insertCols);
                    //复制新产生的单元格。
                    for (int j = 0; j < insertCols; j++) {
                        int oldIndex = mapFieldColIndex.get(repoFieldList.get(j).getFieldName()+"_tag");
                        int newIndex = iFirstDataFieldColIndex+j;
                        Cell oldCell = row.getCell(oldIndex+insertCols);
                        if(oldCell == null){
                            continue;
                        }
                        // Only a string value is read from the old cell, while type and style are
                        // carried over. Removing the old cell leaves one copy of each field in the
                        // row.
                        Cell newCell = row.createCell(newIndex,oldCell.getCellType());
                        newCell.setCellValue(oldCell.getStringCellValue());
                        newCell.setCellStyle(oldCell.getCellStyle());
                        row.removeCell(oldCell);
                    }
                }
                try (FileOutputStream out = new FileOutputStream(file)) {
                    wb.write(out);
                }
            }
        }catch (Throwable t){
            t.printStackTrace();
            throw new RuntimeException(t);
        }
    }
}
