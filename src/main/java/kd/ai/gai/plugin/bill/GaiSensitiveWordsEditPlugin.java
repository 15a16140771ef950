/*
 * Normalizes and checks a multi-line sensitive-word field on a bill form. The text in words_tag is
 * split into lines, blank lines are dropped, each line is cut to 100 characters and duplicates are
 * removed. The lines are then rejoined with a newline after each one and written back if the text
 * changed. The resulting line count is shown in the lbllines label and compared with the 100-line
 * limit. That check colours the label and field border and, on save, decides whether the save goes
 * ahead with status C; it also runs after data binding and on each edit of words_tag.
 */
package kd.ai.gai.plugin.bill;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.ListIterator;

import kd.ai.gai.plugin.common.FormPulginUtil;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.validate.BillStatus;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeDoOperationEventArgs;

public class GaiSensitiveWordsEditPlugin extends AbstractBillPlugIn {

    private static final String KEY_WORDS = "words";
    private static final String KEY_WORDS_TAG = "words_tag";
    private static final String KEY_LBLLINES = "lbllines";
    private static final int MAX_LINE_COUNT = 100;
    private static final int MAX_LEN_PER_LINE = 100;
    //避免在setValue中循环触发propertyChanged事件，使用此变量来控制
    private boolean isSetValueInPropertyChanged = false;

    public GaiSensitiveWordsEditPlugin() {

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only Save is checked: a failed line-count check cancels it, otherwise the status is set
        // to C before the save runs.
        if (args.getSource() instanceof Save) {
            args.setCancel(!validateSensitiveWords());
            if (!args.isCancel()) {
                this.getModel().setValue("status", BillStatus.C);
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Normalizes the loaded text and refreshes the counter and colours when the form opens;
        // the pass/fail result is not used here.
        validateSensitiveWords();
        String outputanswer = getModel().getDataEntity().getString("outputanswer");
        // The outputanswer field and its label are shown only when the record holds a non-blank
        // value.
        if (StringUtils.isNotBlank(outputanswer)) {
            this.getView().setVisible(Boolean.TRUE, "outputanswer", "label_outputanswer");
        } else {
            this.getView().setVisible(Boolean.FALSE, "outputanswer", "label_outputanswer");
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        if( propertyName.equals(KEY_WORDS_TAG) && !isSetValueInPropertyChanged ) {
            validateSensitiveWordsInProertyChanged(e);
        }
        // The flag is cleared after every event, whichever property changed.
        isSetValueInPropertyChanged = false ;
    }

    private boolean validateSensitiveWordsInProertyChanged(PropertyChangedArgs e) {
        // Only the first change entry is read, and its new value is taken as the raw text.
        ChangeData changeData = e.getChangeSet()[0];
        String wordsValue = changeData.getNewValue().toString();
        List<String> listWords = getNewSensitiveWords(wordsValue);
        String newWords = getSensitiveWordsString(listWords);
        // Any difference made by normalization triggers a write-back, e.g. "a\n\na\nb" becomes
        // "a\nb\n".
        if( !newWords.equals(wordsValue) ) {
            isSetValueInPropertyChanged = true ;
            this.getModel().setValue(KEY_WORDS_TAG, newWords);
            this.getView().updateView(KEY_WORDS);
        }
        return validateSensitiveWords(listWords);
    }

    private boolean validateSensitiveWords() {
        // Same steps as the property-changed path, but reading the current model value and without
        // raising the flag.
        String wordsValue = this.getModel().getValue(KEY_WORDS_TAG).toString();
        List<String> listWords = getNewSensitiveWords(wordsValue);
        String newWords = getSensitiveWordsString(listWords);
        if( !newWords.equals(wordsValue) ) {
            this.getModel().setValue(KEY_WORDS_TAG, newWords);
            this.getView().updateView(KEY_WORDS);
        }
        return validateSensitiveWords(listWords);
    }

    private boolean validateSensitiveWords(List<String> listWords) {
        Label label = this.getControl(KEY_LBLLINES);
        // Shows the count against the limit, e.g. 3 lines gives "3/100行".
        label.setText(String.format("%s/%s行", listWords.size(), MAX_LINE_COUNT));

        // Lines beyond the limit are not removed; more than 100 lines only fails the check.
        boolean bPass = (listWords.size() <= MAX_LINE_COUNT) ;
        // update color
        updateControlColor(bPass);

        if(!bPass){
            this.getView().showTipNotification("超出敏感词行数限制，请按要求填写。");
        }
        return bPass ;
    }

    private void updateControlColor(boolean bValidateStatus) {
        // Passing gives a grey counter and a grey border on the words field; failing turns both
        // red through custom CSS.
        if(bValidateStatus) {
            FormPulginUtil.setForeColor(this.getView(), KEY_LBLLINES, Color.decode("#999999"));
            String sCustomStyleFieldBoderGray = "$>div.kd-cq-field-value-wrap{  border:1px solid #d9d9d9 }";
            FormPulginUtil.setCustomStyle(this.getView(), KEY_WORDS, sCustomStyleFieldBoderGray);
        }else {
            FormPulginUtil.setForeColor(this.getView(), KEY_LBLLINES, Color.red);
            String sCustomStyleFieldBoderRed = "$>div.kd-cq-field-value-wrap{  border:1px solid #ff0000 }";
            FormPulginUtil.setCustomStyle(this.getView(), KEY_WORDS, sCustomStyleFieldBoderRed);
        }
    }


    private List<String> getNewSensitiveWords(String wordsValue) {
        // Duplicates are removed after truncation, so two lines that share their first 100
        // characters collapse into one; the comparison is exact, case and whitespace included.
        String[] words = wordsValue.split("\n");
        List<String> listWords = new ArrayList<>(words.length);
        Collections.addAll(listWords, words);

        ListIterator<String> iterator = listWords.listIterator();

        List<String> listNewWords = new ArrayList<>(listWords.size());
        while (iterator.hasNext()) {
            String word = iterator.next();
            if( StringUtils.isNotEmpty(word) ) {
                if( word.length() > MAX_LEN_PER_LINE ) {
                    word = word.substring(0, MAX_LEN_PER_LINE);
                }
                if( !listNewWords.contains(word) ) {
                    listNewWords.add(word);
                }
            }
        }
        return listNewWords;
    }

    private String getSensitiveWordsString(List<String> listWords) {
        // Every word, the last one included, is followed by "\n"; an empty list yields an empty
        // string.
        StringBuilder sbNewWords = new StringBuilder();
        for(String newWord : listWords) {
            sbNewWords.append(String.format("%s%s", newWord, "\n"));
        }
        return sbNewWords.toString();
    }
}
