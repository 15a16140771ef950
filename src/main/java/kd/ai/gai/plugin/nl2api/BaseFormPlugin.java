/*
 * Gives form plugins a cache tied to one page. The cache is built from the page id when custom
 * control metadata loads, or in initialize if that step did not run. On destroy its pending edits
 * are written to the shared store, and on page release its stored data is removed. Subclasses
 * reach it through getCache.
 */
package kd.ai.gai.plugin.nl2api;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * @desc Pass 配置表单页面插件基类
 */
public abstract class BaseFormPlugin extends AbstractFormPlugin {

    protected Log log = LogFactory.getLog(getClass());
    /**
     * 本地缓存
     */
    private GaiPageCache cache;

    public GaiPageCache getCache() {
        return cache;
    }

    /**
     * 更新标签文本
     */
    public void setLabelText(String key, String text) {
        // getControl may return null for a key with no label control; the text update is then
        // skipped without error.
        Label label = this.getView().getControl(key);
        if (label != null) {
            label.setText(text);
        }
    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        FormShowParameter formShowParameter = (FormShowParameter) e.getSource();
        cache = new GaiPageCache(formShowParameter.getPageId());
    }

    @Override
    public void initialize() {
        if (cache == null) {
            cache = new GaiPageCache(this.getView().getPageId());
        }
    }

    @Override
    public void destory() {
        super.destory();
        if (cache != null) {
            cache.saveChanges();
        }
    }

    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        if (cache != null) {
            cache.release();
        }
    }
}
