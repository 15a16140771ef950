/*
 * Common contract for flow editor events, in which each handler receives the raw event argument
 * string.
 */
package kd.ai.gai.plugin.flow.event;

public interface IEventHandler {
    void handleEvent(String eventArgs);
}
