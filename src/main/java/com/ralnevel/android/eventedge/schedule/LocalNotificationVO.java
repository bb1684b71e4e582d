/*
 * Holds one agenda reminder's title, start time and int request code, passed together to the
 * constructor and changeable through setters.
 */
package com.ralnevel.android.eventedge.schedule;

public class LocalNotificationVO {

    /**
     * These fields are package-private, so code in the schedule package can read them directly as
     * well as through the getters.
     */
    int requestCode;
    String agenda_title;
    String start_time;

    public LocalNotificationVO(String agenda_title, String start_time, int requestCode) {
        this.agenda_title = agenda_title;
        this.start_time = start_time;
        this.requestCode=requestCode;
    }

    public String getAgenda_title() {
        return agenda_title;
    }

    public void setAgenda_title(String agenda_title) {
        this.agenda_title = agenda_title;
    }

    public String getStart_time() {
        return start_time;
    }

    public void setStart_time(String start_time) {
        this.start_time = start_time;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }
}
