/*
 * Gives update-topic messages the BaseMsgInfo fields, adding none of its own.
 */
package com.calnolia.zzchatroom.bean;

public class UpdateTopicMsgInfo extends BaseMsgInfo{
	
}
