/*
 * Holds one bottom-bar entry: image or module text, click type, link, target module and row.
 */
package com.ralnevel.android.eventedge.dashboard;

public class BottomBarVO {

    protected int feature_id;
    protected int raw_id;
    protected int main_type;
    protected String link;
    protected String start_time;
    protected String end_time;
    protected int adbar_id;
    protected String img;
    protected String row_type;
}
