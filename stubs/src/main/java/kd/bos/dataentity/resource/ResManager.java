// Stand-in for the host's resource manager: returns the given text, formatted with its arguments.
package kd.bos.dataentity.resource;

public final class ResManager {
    private ResManager() {
    }

    /** The language of the current request, e.g. "zh_CN". */
    public static String getLanguage() {
        return kd.bos.context.RequestContext.get().getLang().toString();
    }

    public static String loadKDString(String text, String key, String project, Object... args) {
        if (args == null || args.length == 0) {
            return text;
        }
        return String.format(text, args);
    }
}
