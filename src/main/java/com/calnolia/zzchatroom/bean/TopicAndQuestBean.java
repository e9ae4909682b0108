/*
 * Pairs one TopicBean with one TopicQuestBean so both travel as one value; neither is created
 * here, so each is null until set.
 */
package com.calnolia.zzchatroom.bean;

/**
 * @ClassName: TopicAndQuestBean
 */
public class TopicAndQuestBean {
    private TopicBean tBean;
    private TopicQuestBean Qbean;

    public TopicBean gettBean() {
        return tBean;
    }

    public void settBean(TopicBean tBean) {
        this.tBean = tBean;
    }

    public TopicQuestBean getQbean() {
        return Qbean;
    }

    public void setQbean(TopicQuestBean qbean) {
        Qbean = qbean;
    }

}
