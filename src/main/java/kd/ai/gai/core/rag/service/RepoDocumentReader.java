/*
 * Turns a document stream into plain text according to its file type: Word docx, PDF, Excel,
 * PowerPoint pptx, or otherwise UTF-8 text. It then splits that text into chunk strings, either
 * line by line or by separator and maximum length. RepoDispatchService calls read and then lines
 * or chunk, both when building and when previewing.
 */
package kd.ai.gai.core.rag.service;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFShape;
import org.apache.poi.xslf.usermodel.XSLFSlide;
import org.apache.poi.xslf.usermodel.XSLFTextShape;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;

/**
 * The text of a repository document by its file type, and its cutting into chunks.
 */
final class RepoDocumentReader {
    private RepoDocumentReader() {
    }

    /** The document's text; paragraphs, rows and pages are separated by a line break. */
    static String read(String fileType, InputStream in) throws IOException {
        // A null type is read as plain text. Matching is exact and case-sensitive, so "PDF" falls
        // through to the UTF-8 branch.
        String type = fileType == null ? "txt" : fileType;
        switch (type) {
            case "docx":
                try (XWPFDocument doc = new XWPFDocument(in)) {
                    StringBuilder text = new StringBuilder();
                    for (XWPFParagraph p : doc.getParagraphs()) {
                        // Each paragraph ends with a newline, so empty paragraphs become blank
                        // lines, which the default chunk separator splits on.
                        text.append(p.getText()).append('\n');
                    }
                    return text.toString();
                }
            case "pdf":
                try (PDDocument doc = PDDocument.load(in)) {
                    // PDFTextStripper supplies its own line breaks between lines and pages.
                    return new PDFTextStripper().getText(doc);
                }
            case "xlsx":
            case "xls":
                // WorkbookFactory detects the workbook format from the content, so xls and xlsx
                // share one branch.
                try (Workbook book = WorkbookFactory.create(in)) {
                    DataFormatter formatter = new DataFormatter();
                    StringBuilder text = new StringBuilder();
                    for (Sheet sheet : book) {
                        for (Row row : sheet) {
                            List<String> cells = new ArrayList<>();
                            // The formatter renders each cell as displayed. Only cells present in
                            // the file are visited, so a missing cell leaves no empty column
                            // between tabs.
                            for (Cell cell : row) {
                                cells.add(formatter.formatCellValue(cell));
                            }
                            // For example, a row with cells 1 and a gives "1\ta" followed by a
                            // newline.
                            text.append(String.join("\t", cells)).append('\n');
                        }
                    }
                    return text.toString();
                }
            case "pptx":
                try (XMLSlideShow show = new XMLSlideShow(in)) {
                    StringBuilder text = new StringBuilder();
                    for (XSLFSlide slide : show.getSlides()) {
                        for (XSLFShape shape : slide.getShapes()) {
                            // Only text shapes contribute; pictures, tables and group shapes add
                            // nothing.
                            if (shape instanceof XSLFTextShape) {
                                text.append(((XSLFTextShape) shape).getText()).append('\n');
                            }
                        }
                    }
                    return text.toString();
                }
            case "doc":
                // The thrown IOException makes the build mark the document G.
                throw new IOException("the binary Word format (.doc) cannot be read; save it as .docx");
            default:
                // Any other type, including txt, is decoded as UTF-8.
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * The chunks of a document cut by its maker (the customize strategy): one per non-blank line,
     * the content of the line's chunk JSON ({@code CustomizeChunk}), or the line itself.
     */
    static List<String> lines(String text) {
        List<String> chunks = new ArrayList<>();
        // Windows line endings are normalised first, each line is trimmed, and blank lines are
        // skipped.
        for (String line : text.replace("\r\n", "\n").split("\n")) {
            String l = line.trim();
            if (!l.isEmpty()) {
                // A line starting with { must parse as a JSON object; otherwise fastjson throws
                // and the whole document fails.
                chunks.add(l.startsWith("{") ? com.alibaba.fastjson.JSON.parseObject(l).getString("content") : l);
            }
        }
        return chunks;
    }

    /**
     * The chunks of a text: pieces between the separators (a blank line when none is given), each
     * cut to at most maxLength characters; blank pieces are dropped.
     */
    static List<String> chunk(String text, String separator, int maxLength) {
        // For example, with no separator the text "a\n\nb" gives the chunks a and b.
        String sep = separator == null || separator.isEmpty() ? "\n\n" : separator;
        // A maximum of zero or less falls back to 500 characters.
        int max = maxLength > 0 ? maxLength : 500;
        List<String> chunks = new ArrayList<>();
        // Pattern.quote makes the separator literal, so characters such as . or | split only where
        // they appear.
        for (String piece : text.replace("\r\n", "\n").split(java.util.regex.Pattern.quote(sep))) {
            String p = piece.trim();
            // For example, a 1200-character piece with maximum 500 is cut at 0, 500 and 1000. Each
            // slice is trimmed, so it may be shorter than the maximum, and blank slices are
            // dropped.
            for (int start = 0; start < p.length(); start += max) {
                String c = p.substring(start, Math.min(p.length(), start + max)).trim();
                if (!c.isEmpty()) {
                    chunks.add(c);
                }
            }
        }
        return chunks;
    }
}
