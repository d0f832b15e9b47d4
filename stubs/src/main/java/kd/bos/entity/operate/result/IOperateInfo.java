// Stand-in for the platform's IOperateInfo, written from its callers.
package kd.bos.entity.operate.result;

/**
 * One message of an operation result.
 */
public interface IOperateInfo {

    String getTitle();

    String getMessage();

    /** The primary key of the bill the message is about; null when it is about no single bill. */
    Object getPkValue();
}
