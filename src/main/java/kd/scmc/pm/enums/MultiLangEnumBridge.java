/*
 * Holds an enum label's default text, resource key and project. It resolves the localized text
 * through ResManager only when asked.
 */
package kd.scmc.pm.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * The label of an enum constant: its default text with the resource key and project under which
 * it is localized. The text is looked up each time it is asked for, so it follows the current
 * language.
 */
public class MultiLangEnumBridge {

	private String description;
	private String resourceID;
	private String systemType;

	public MultiLangEnumBridge(String description, String resourceID, String systemType) {
		this.description = description;
		this.resourceID = resourceID;
		this.systemType = systemType;
	}

	public String loadKDString() {
		// Resolved on every call rather than cached, so each caller gets the text for the language
		// current at that moment.
		return ResManager.loadKDString(this.description, this.resourceID, this.systemType);
	}
}
