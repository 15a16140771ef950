// Stand-in for the host's message types of a message box.
package kd.bos.form;

public enum MessageTypes {
    Default,
    ComingSoon
}
