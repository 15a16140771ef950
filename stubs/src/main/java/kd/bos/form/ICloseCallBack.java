// Stand-in for the host's close call-back marker.
package kd.bos.form;

public interface ICloseCallBack {
}
