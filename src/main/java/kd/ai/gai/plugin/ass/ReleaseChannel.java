/*
 * Fills the two-row release-channel card entry "entryentity" and selects a row in it. Row 0 is H5
 * and row 1 is the localized custom channel, each with an icon URL built from the domain context
 * URL. selectRow maps type "C" to row 0 and any other value to row 1, matching the "C"/"B" types
 * ReleaseChannelPlugin derives from the selected row. createNumber is a separate static helper
 * that builds "ASS-" codes.
 */
package kd.ai.gai.plugin.ass;

import java.util.UUID;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.url.UrlService;

public class ReleaseChannel {

    public static final String ENTRYENTITY = "entryentity";
    private static final String TYPE_IMAGE = "type_image";
    private static final String TYPE_NAME = "type_name";
    private static final String IMAGES_PC_OTHER_ASSISTANT_NEW_H5_PNG = "kingdee/gai/images/pc/assistant/assistant_new_h5.png";
    private static final String IMAGES_PC_OTHER_ASSISTANT_NEW_CUSTOM_PNG = "kingdee/gai/images/pc/assistant/assistant_new_custom.png";
    private static final String AI_GAI_PLUGIN = "ai-gai-plugin";
    private IDataModel model;
    private IFormView view;

    public ReleaseChannel(IDataModel model, IFormView view) {
        this.view = view;
        this.model = model;
    }

    public void createCardEntry() {
        // Existing rows are deleted first so repeated calls leave exactly two rows; createRow
        // writes by index 0 and 1, so both rows must exist before it runs.
        model.deleteEntryData(ENTRYENTITY);
        model.batchCreateNewEntryRow(ENTRYENTITY, 2);

        createRow("H5",
                this.getImageUrl(IMAGES_PC_OTHER_ASSISTANT_NEW_H5_PNG),
                0);

        createRow(ResManager.loadKDString("自定义", "RelChannelPlugin_0", AI_GAI_PLUGIN),
                this.getImageUrl(IMAGES_PC_OTHER_ASSISTANT_NEW_CUSTOM_PNG),
                1);
    }

    public void selectRow(String chooseType) {
        // Any value other than "C", null included, selects row 1.
        if ("C".equals(chooseType)) {
            CardEntry contractInfoEntity = (CardEntry) this.view.getControl(ENTRYENTITY);
            contractInfoEntity.selectRows(0);
        } else {
            CardEntry contractInfoEntity = (CardEntry) this.view.getControl(ENTRYENTITY);
            contractInfoEntity.selectRows(1);
        }
    }

    private String getImageUrl(String png) {
        return this.addEndString(UrlService.getDomainContextUrl()) + png;
    }

    private void createRow(String name, String url, int index) {
        this.model.setValue(TYPE_IMAGE, url, index);
        this.model.setValue(TYPE_NAME, name, index);
    }

    private String addEndString(String str) {
        if (str.endsWith("/")) {
            return str;
        }
        return str + "/";
    }


    /**
     * 创建ASS-+[6位随机字符]的编码
     *
     * @return String
     */
    public static String createNumber() {
        // 使用UUID生成随机数，并取前6位
        String uuid = UUID.randomUUID().toString().replace("-", "").substring(0, 6);

        // 将生成的6位十六进制字符转换为大写
        uuid = uuid.toUpperCase();

        // 将生成的6位字符与前缀 ASS- 拼接起来
        return "ASS-" + uuid;
    }
}
