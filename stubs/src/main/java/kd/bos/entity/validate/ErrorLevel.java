// Stand-in for the host's validation error level: an Error or FatalError blocks its row, a Warning does not.
package kd.bos.entity.validate;

public enum ErrorLevel {
    FatalError, Error, Warning
}
