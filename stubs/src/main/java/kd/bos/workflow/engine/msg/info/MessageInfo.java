// Stand-in for the platform's MessageInfo, written from its callers.
package kd.bos.workflow.engine.msg.info;

import java.util.List;

/**
 * A message for the message centre. The getters are the stand-in's, for storing it.
 */
public class MessageInfo {

	private String notifyType;
	private List<Long> userIds;
	private String title;
	private String content;
	private String entityNumber;

	public String getNotifyType() {
		return notifyType;
	}

	public void setNotifyType(String notifyType) {
		this.notifyType = notifyType;
	}

	public List<Long> getUserIds() {
		return userIds;
	}

	public void setUserIds(List<Long> userIds) {
		this.userIds = userIds;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getEntityNumber() {
		return entityNumber;
	}

	public void setEntityNumber(String entityNumber) {
		this.entityNumber = entityNumber;
	}
}
