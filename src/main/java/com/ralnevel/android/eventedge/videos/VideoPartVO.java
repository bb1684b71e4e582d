/*
 * Holds one video part: its display name and the URL played for it, as a plain mutable pair.
 */
package com.ralnevel.android.eventedge.videos;

public class VideoPartVO {

		private String partName;
		private String videoURL;
		
		public String getPartName() {
			return partName;
		}
		
		public void setPartName(String partName) {
			this.partName = partName;
		} 
		
		public String getVideoURL() {
			return videoURL;
		}
		
		public void setVideoURL(String videoURL) {
			this.videoURL = videoURL;
		}
	}
