/*
 * When data is bound, gives a blank "number" a generated value of the form "repoSchema_" plus a
 * yyMMddHHmmss timestamp plus four random alphanumeric characters. It also loads the embedding
 * model options into the "vector_model" combo, and fills that field with the first enabled
 * embedding when it is blank.
 */
package kd.ai.gai.plugin.search;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.EventObject;
import java.util.List;

import kd.ai.gai.core.util.GaiFieldTypeInitUtils;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;

public class RepoSchemaDataInitPlugin extends AbstractFormPlugin {
    public static final String NUMBER_PREFIX = "repoSchema_";
    public static final String PURE_DATETIME_PATTERN = "yyMMddHHmmss";

    @Override
    public void afterBindData(EventObject e) {
        // 初始化repoSchema编号
        Object numberValue = getModel().getValue("number");
        if (numberValue == null || StringUtils.isBlank(numberValue.toString())) {
            LocalDateTime curDateTime = LocalDateTime.now();
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern(PURE_DATETIME_PATTERN);
            String formattedStamp = formatter.format(curDateTime);

            // The result is always 27 characters: the 11-character prefix, 12 timestamp digits and
            // 4 random characters; two records made in the same second differ only by the random
            // part.
            String number = NUMBER_PREFIX + formattedStamp
                    + RandomStringUtils.randomAlphanumeric(4);

            getModel().setValue("number", number);
        }

        // 初始化嵌入模型字段
        List<ComboItem> embeddingItems = GaiFieldTypeInitUtils.createEmbeddingComboItem();
        // The options are loaded on every bind, whether or not the record already has a model
        // chosen.
        ComboEdit vectorModel = (ComboEdit) getView().getControl("vector_model");
        vectorModel.setComboItems(embeddingItems);

        Object modelValue = getModel().getValue("vector_model");
        // The default is written only when the field is blank, so a value already on the record is
        // kept.
        if (modelValue == null || StringUtils.isBlank(modelValue.toString())) {
            getModel().setValue("vector_model",
                    GaiFieldTypeInitUtils.getFirstEnableEmbedding());
        }
    }
}
