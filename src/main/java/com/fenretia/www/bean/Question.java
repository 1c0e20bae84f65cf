/*
 * Data holder for one question row, which the question fragments fill through FastJSON from the
 * server's list and pass in part to the details screen. Counts such as answers and visits are kept
 * as Strings. The followed and new-reply flags are booleans that the fragments change in place
 * after the user returns from the details screen.
 */
package com.fenretia.www.bean;

@SuppressWarnings("serial")
public class Question {

    private String question;
    private String question_answers;
    /**
     * Defaults to false when the data leaves it unset. The fragments overwrite it with the details
     * screen's "followed" result extra.
     */
    private boolean question_followed;
    private String question_id;
    private String question_time;
    private String question_time_formated;
    private String question_uid;
    private String question_user_avatar;
    private String question_user_name;
    /**
     * Kept as text and passed on unchanged as the "visit" extra, so no numeric parsing happens
     * here.
     */
    private String question_visits;
    /**
     * MyAnswersFragment clears this flag after the user returns from this question's details. The
     * local row then shows no new reply until a refresh replaces the list with fresh server data.
     */
    private boolean question_has_new_reply;

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getQuestion_answers() {
        return question_answers;
    }

    public void setQuestion_answers(String question_answers) {
        this.question_answers = question_answers;
    }

    public boolean getQuestion_followed() {
        return question_followed;
    }

    public void setQuestion_followed(boolean question_followed) {
        this.question_followed = question_followed;
    }

    public String getQuestion_id() {
        return question_id;
    }

    public void setQuestion_id(String question_id) {
        this.question_id = question_id;
    }

    public String getQuestion_time() {
        return question_time;
    }

    public void setQuestion_time(String question_time) {
        this.question_time = question_time;
    }

    public String getQuestion_time_formated() {
        return question_time_formated;
    }

    public void setQuestion_time_formated(String question_time_formated) {
        this.question_time_formated = question_time_formated;
    }

    public String getQuestion_uid() {
        return question_uid;
    }

    public void setQuestion_uid(String question_uid) {
        this.question_uid = question_uid;
    }

    public String getQuestion_user_avatar() {
        return question_user_avatar;
    }

    public void setQuestion_user_avatar(String question_user_avatar) {
        this.question_user_avatar = question_user_avatar;
    }

    public String getQuestion_user_name() {
        return question_user_name;
    }

    public void setQuestion_user_name(String question_user_name) {
        this.question_user_name = question_user_name;
    }

    public String getQuestion_visits() {
        return question_visits;
    }

    public void setQuestion_visits(String question_visits) {
        this.question_visits = question_visits;
    }

    public boolean getQuestion_has_new_reply() {
        return question_has_new_reply;
    }

    public void setQuestion_has_new_reply(boolean question_has_new_reply) {
        this.question_has_new_reply = question_has_new_reply;
    }
}
