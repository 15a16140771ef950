package kd.ai.gai.core.audio;

/**
 * What the chat client needs to open a speech-recognition session with an audio model.
 */
public class AudioParam {
    private String audioModelId;
    /** Address of the speech-recognition service. */
    private String url;
    /** Credential of the session. */
    private String token;
    /** When the credential expires, in milliseconds since the epoch. */
    private long expireTime;

    public String getAudioModelId() {
        return audioModelId;
    }

    public void setAudioModelId(String audioModelId) {
        this.audioModelId = audioModelId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }
}
