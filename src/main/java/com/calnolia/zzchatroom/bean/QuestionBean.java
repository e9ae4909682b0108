/*
 * A two-string value bound from JSON by setter name. Score is kept as text, so ranking must parse
 * it: as text "9" sorts after "12", but as numbers it comes before.
 */
package com.calnolia.zzchatroom.bean;

import java.io.Serializable;

/**
 * Recommended question pushed by the server: {"content","score"}.
 */
public class QuestionBean implements Serializable {
    private static final long serialVersionUID = 1L;

    private String content;
    private String score;

    public QuestionBean() {
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getScore() {
        return score;
    }

    public void setScore(String score) {
        this.score = score;
    }
}
