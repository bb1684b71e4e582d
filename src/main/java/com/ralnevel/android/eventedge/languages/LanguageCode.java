/*
 * Plain data holder for one language row: its identifier, name, title and selection flag.
 */
package com.ralnevel.android.eventedge.languages;

public class LanguageCode {
    public long id;
    public String name;
    public String title;
    public boolean selected;
}
