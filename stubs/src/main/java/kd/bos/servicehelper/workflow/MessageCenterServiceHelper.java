// Stand-in for the platform's MessageCenterServiceHelper, written from its callers.
package kd.bos.servicehelper.workflow;

import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.standin.DataStore;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/**
 * The message centre: a sent message is stored as a wf_msg_message record (title, content, userids as
 * comma-separated ids, notifytype, entitynumber), where the example and tests read it.
 */
public class MessageCenterServiceHelper {

	/** Stores the message and returns the id of its record. */
	public static Long sendMessage(MessageInfo messageInfo) {
		DynamicObject message = new DynamicObject(EntityMetadataCache.getDataEntityType("wf_msg_message"));
		message.set("title", messageInfo.getTitle());
		message.set("content", messageInfo.getContent());
		message.set("userids", messageInfo.getUserIds() == null ? ""
				: messageInfo.getUserIds().stream().map(String::valueOf).collect(Collectors.joining(",")));
		message.set("notifytype", messageInfo.getNotifyType());
		message.set("entitynumber", messageInfo.getEntityNumber());
		DataStore.save(message);
		return (Long) message.getPkValue();
	}
}
