package com.ralnevel.android.eventedge.maps;

/**
 * A venue map: type 2 and 3 are Google maps, others a floor plan image (img)
 */
public class MapVO {
	private int mapId;
	private String title;
	private int type;
	private String img;

	MapVO(int mapId, String title, int type, String img) {
		this.mapId = mapId;
		this.title = title;
		this.type = type;
		this.img = img;
	}

	public int getMapId() {
		return mapId;
	}

	public String getTitle() {
		return title;
	}

	public int getType() {
		return type;
	}

	public String getImg() {
		return img;
	}
}
