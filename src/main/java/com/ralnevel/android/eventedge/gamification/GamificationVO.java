/*
 * Serializable holder for one gamification task: numeric ids, name, description, image, start and
 * end times, featured flag, point value and redeem details, with everything except the ids stored
 * as strings. Two extra fields mark an entry that comes from a completed list and record when it
 * was completed. The getters and setters only read and write the fields, with no checks or
 * conversions.
 */
package com.ralnevel.android.eventedge.gamification;

import java.io.Serializable;

public class GamificationVO implements Serializable{

	/**
	 * Changing this value prevents instances serialized with the old value from being
	 * deserialized.
	 */
	private static final long serialVersionUID = 1L;

	private int code_id;
	private int gmfn_task_id;
	private int group_id;
	private String task_name;
	private String task_description;
	private String image;
	private String start_time;
	private String end_time;
	/**
	 * featured and point_value are kept as raw strings; any parsing into flags or numbers happens
	 * in the callers.
	 */
	private String featured;
	private String point_value;
    private String redeem_value;
    private String redeem_title;
    private String redeem_instruction;

    /**
     * False unless set through setFromCompleted.
     */
    private boolean isFromCompleted = false;
    /**
     * Null until set; this class enforces no format on the value.
     */
    private String completedOn = null;

    public boolean isFromCompleted() {
        return isFromCompleted;
    }

    public void setFromCompleted(boolean isFromCompleted) {
        this.isFromCompleted = isFromCompleted;
    }

	public int getCode_id() {
		return code_id;
	}

	public void setCode_id(int code_id) {
		this.code_id = code_id;
	}

	public int getGmfn_task_id() {
		return gmfn_task_id;
	}

	public void setGmfn_task_id(int gmfn_task_id) {
		this.gmfn_task_id = gmfn_task_id;
	}

	public int getGroup_id() {
        return group_id;
    }

    public void setGroup_id(int group_id) {
        this.group_id = group_id;
    }

    public String getTask_name() {
		return task_name;
	}

	public void setTask_name(String task_name) {
		this.task_name = task_name;
	}

	public String getTask_description() {
		return task_description;
	}

	public void setTask_description(String task_description) {
		this.task_description = task_description;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getStart_time() {
		return start_time;
	}

	public void setStart_time(String start_time) {
		this.start_time = start_time;
	}

	public String getEnd_time() {
		return end_time;
	}

	public void setEnd_time(String end_time) {
		this.end_time = end_time;
	}

	public String getFeatured() {
		return featured;
	}

	public void setFeatured(String featured) {
		this.featured = featured;
	}

	public String getPoint_value() {
		return point_value;
	}

	public void setPoint_value(String point_value) {
		this.point_value = point_value;
	}

    public String getRedeem_value() {
        return redeem_value;
    }

    public void setRedeem_value(String redeem_value) {
        this.redeem_value = redeem_value;
    }

    public String getRedeem_title() {
        return redeem_title;
    }

    public void setRedeem_title(String redeem_title) {
        this.redeem_title = redeem_title;
    }

    public String getRedeem_instruction() {
        return redeem_instruction;
    }

    public void setRedeem_instruction(String redeem_instruction) {
        this.redeem_instruction = redeem_instruction;
    }

    public String getCompletedOn() {
        return completedOn;
    }

    public void setCompletedOn(String completedOn) {
        this.completedOn = completedOn;
    }
}
