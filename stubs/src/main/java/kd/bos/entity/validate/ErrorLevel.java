// Stand-in for the platform's ErrorLevel, written from its callers.
package kd.bos.entity.validate;

public enum ErrorLevel {
    Error
}
