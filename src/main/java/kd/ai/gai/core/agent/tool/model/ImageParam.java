package kd.ai.gai.core.agent.tool.model;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * An avatar to draw for a named object: the name it shows and the kind of object it stands for
 * ({@code tool}, {@code processtemplate}, ...).
 */
public class ImageParam {
    private static final Log log = LogFactory.getLog(ImageParam.class);

    /** Background colours of the avatars; a name always gets the same one. */
    private static final String[] COLORS = {
        "#5582F3", "#40BF9B", "#F5A623", "#E8625F", "#8F6BDD", "#32A9E1", "#F27A3A", "#5FB454"
    };

    private static final int SIZE = 96;

    private String name;
    private String type;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Draws an avatar showing the first character of the name on a colour picked from the name,
     * stores it in the image file service under the kind of object, and returns its path. Empty
     * when the name is blank or the image cannot be stored.
     */
    public static Optional<String> createImages(String name, String type) {
        if (name == null || name.isBlank()) {
            return Optional.empty();
        }
        ImageParam param = new ImageParam();
        param.setName(name.trim());
        param.setType(type == null || type.isBlank() ? "image" : type.trim().toLowerCase(Locale.ROOT));
        try {
            byte[] svg = param.toSvg().getBytes(StandardCharsets.UTF_8);
            String fileName = UUID.randomUUID().toString().replace("-", "") + ".svg";
            RequestContext rc = RequestContext.get();
            String path = String.format("/%s/%s/gai/%s/%s", rc.getTenantId(), rc.getAccountId(), param.getType(), fileName);
            String stored = FileServiceFactory.getImageFileService().upload(new FileItem(fileName, path, new ByteArrayInputStream(svg)));
            return Optional.ofNullable(stored);
        } catch (RuntimeException e) {
            log.error("生成头像失败：{}", name, e);
            return Optional.empty();
        }
    }

    private String toSvg() {
        String color = COLORS[Math.floorMod(name.hashCode(), COLORS.length)];
        String initial = new String(Character.toChars(name.codePointAt(0))).toUpperCase(Locale.ROOT);
        return "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"" + SIZE + "\" height=\"" + SIZE
            + "\" viewBox=\"0 0 " + SIZE + " " + SIZE + "\">"
            + "<rect width=\"" + SIZE + "\" height=\"" + SIZE + "\" rx=\"16\" fill=\"" + color + "\"/>"
            + "<text x=\"50%\" y=\"50%\" dy=\".35em\" text-anchor=\"middle\" font-family=\"sans-serif\""
            + " font-size=\"48\" fill=\"#FFFFFF\">" + escape(initial) + "</text></svg>";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
