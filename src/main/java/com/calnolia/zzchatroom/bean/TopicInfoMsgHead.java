/*
 * Content object of a TopicInfoHead, adding nothing to BaseMsgInfo.
 */
package com.calnolia.zzchatroom.bean;

public class TopicInfoMsgHead extends BaseMsgInfo{
}
