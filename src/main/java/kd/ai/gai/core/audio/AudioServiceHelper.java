package kd.ai.gai.core.audio;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Opens speech-recognition sessions on the audio models registered as model-service instances.
 */
public final class AudioServiceHelper {
    private static final String ENTITY = "aicc_service";

    private AudioServiceHelper() {
    }

    /**
     * What the client needs to talk to an audio model, given by id or number: the address and the
     * credential of its instance; null when no enabled instance has that id or number.
     */
    public static AudioParam openAudio(String audioModelId) {
        if (StringUtils.isEmpty(audioModelId)) {
            return null;
        }
        QFilter byKey = new QFilter("number", "=", audioModelId);
        if (audioModelId.matches("\\d+")) {
            byKey = byKey.or(new QFilter("id", "=", Long.parseLong(audioModelId)));
        }
        DynamicObject[] rows = BusinessDataServiceHelper.load(ENTITY, "id,number,url,apikey,enable",
                new QFilter[]{byKey, new QFilter("enable", "=", "1")});
        if (rows.length == 0 || StringUtils.isEmpty(rows[0].getString("url"))) {
            return null;
        }
        AudioParam param = new AudioParam();
        param.setAudioModelId(audioModelId);
        param.setUrl(rows[0].getString("url"));
        param.setToken(rows[0].getString("apikey"));
        return param;
    }
}
