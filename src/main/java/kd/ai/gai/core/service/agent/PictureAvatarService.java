package kd.ai.gai.core.service.agent;

import java.util.Arrays;
import java.util.List;

/**
 * The preset agent avatars, served from the web root. An avatar's file is named
 * "name_RRGGBB.png": the part after the first "_" is the background colour the agent shows it on.
 */
public final class PictureAvatarService {
    /** The folder of the preset avatars. */
    public static final String PRESET_DIR = "/gai/images/pc/agent/avatar/";
    /** The avatar of the common agent, also the one of an agent without a preset of its own. */
    private static final String COMMON_AVATAR = "common_EAF6FF.png";
    private static final List<String> PRESET_AVATARS = Arrays.asList(COMMON_AVATAR, "analyst_FFF1E6.png",
            "assistant_E8F8EE.png", "designer_F3EDFF.png", "engineer_E6F4FF.png", "service_FFEFF3.png");

    private PictureAvatarService() {
    }

    /**
     * The avatar path of an agent by its name: the common agent, the only system agent, and every
     * other agent (or none, for null) start with the common avatar.
     */
    public static String getPictureByAgentName(String agentName) {
        return PRESET_DIR + COMMON_AVATAR;
    }

    /** The current path of a preset avatar file, or null when the file is no preset avatar. */
    static String presetPath(String fileName) {
        return PRESET_AVATARS.contains(fileName) ? PRESET_DIR + fileName : null;
    }
}
