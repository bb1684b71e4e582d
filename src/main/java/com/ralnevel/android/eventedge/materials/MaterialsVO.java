/*
 * Holds one material record: its ids, title, file and an integer download status set by the code
 * that loads or downloads it.
 */
package com.ralnevel.android.eventedge.materials;

public class MaterialsVO {
	/**
	 * The feature id is a public field written directly, not through a setter.
	 */
	public long fk_feature_id;
	private long material_id;
	private String title;
	private String description;
	private String file;
	private String type;
	private String modified;
	private int downloadStatus;

	public long getMaterial_id() {
		return material_id;
	}

	public void setMaterial_id(long material_id) {
		this.material_id = material_id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getFile() {
		return file;
	}

	public void setFile(String file) {
		this.file = file;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setModified(String modified) {
		this.modified = modified;
	}

	public int getDownloadStatus() {
		return downloadStatus;
	}

	public void setDownloadStatus(int downloadStatus) {
		this.downloadStatus = downloadStatus;
	}
}
