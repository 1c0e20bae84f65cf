/*
 * Plain data holder for one answer record: the answer text, its id, a raw and a formatted time,
 * and the answering user's id, avatar and name. All values are Strings, each with a getter and
 * setter and no checks or conversion.
 */
package com.fenretia.www.bean;

@SuppressWarnings("serial")
public class Answer {

    /**
     * Every field stays null until its setter is called. The accessors store and return the exact
     * reference with no trimming or parsing, so times stay in whatever text form they were given.
     */
    private String answer;
    private String answer_id;
    private String answer_time;
    private String answer_time_formated;
    private String answer_uid;
    private String answer_user_avatar;
    private String answer_user_name;

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public String getAnswer_id() {
        return answer_id;
    }

    public void setAnswer_id(String answer_id) {
        this.answer_id = answer_id;
    }

    public String getAnswer_time() {
        return answer_time;
    }

    public void setAnswer_time(String answer_time) {
        this.answer_time = answer_time;
    }

    public String getAnswer_time_formated() {
        return answer_time_formated;
    }

    public void setAnswer_time_formated(String answer_time_formated) {
        this.answer_time_formated = answer_time_formated;
    }

    public String getAnswer_uid() {
        return answer_uid;
    }

    public void setAnswer_uid(String answer_uid) {
        this.answer_uid = answer_uid;
    }

    public String getAnswer_user_avatar() {
        return answer_user_avatar;
    }

    public void setAnswer_user_avatar(String answer_user_avatar) {
        this.answer_user_avatar = answer_user_avatar;
    }

    public String getAnswer_user_name() {
        return answer_user_name;
    }

    public void setAnswer_user_name(String answer_user_name) {
        this.answer_user_name = answer_user_name;
    }

}
