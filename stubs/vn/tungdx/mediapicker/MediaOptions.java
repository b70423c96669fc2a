package vn.tungdx.mediapicker;

import java.io.Serializable;

/**
 * Stands in for vn.tungdx.mediapicker.MediaOptions of the tungdx media picker, which is not
 * served: what MediaPickerActivity lets the user pick (photos or videos, one or many).
 */
public class MediaOptions implements Serializable {

	private final boolean video;
	private final boolean multiple;

	private MediaOptions(Builder builder) {
		video = builder.video;
		multiple = video && builder.multiVideo;
	}

	public boolean isVideo() {
		return video;
	}

	public boolean isMultiple() {
		return multiple;
	}

	/**
	 * Builds the options. Without selectVideo the picker offers photos.
	 */
	public static class Builder {
		private boolean video;
		private boolean multiVideo;

		public Builder selectVideo() {
			video = true;
			return this;
		}

		public Builder canSelectMultiVideo(boolean multi) {
			multiVideo = multi;
			return this;
		}

		public MediaOptions build() {
			return new MediaOptions(this);
		}
	}
}
