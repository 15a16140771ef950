/*
 * Immutable text of one field of one record, which StructuredKeywordService stores as one document
 * whose id joins id and fieldKey, so id 7 with key title becomes document 7_title and writing it
 * again replaces the earlier text.
 */
package kd.ai.gai.core.search.index.param.keyword;

/**
 * The text of one field of one record.
 */
public class KeywordData {
    private final long id;
    private final String fieldKey;
    private final String fieldName;
    private final String text;

    public KeywordData(long id, String fieldKey, String fieldName, String text) {
        this.id = id;
        this.fieldKey = fieldKey;
        this.fieldName = fieldName;
        this.text = text;
    }

    public long getId() {
        return id;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getText() {
        return text;
    }
}
