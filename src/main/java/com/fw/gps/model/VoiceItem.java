package com.fw.gps.model;

/**
 * One chat message. Type "1" is a voice (path is its address), "2" an image (path is its
 * address), "3" a text (path is the text itself). Length is shown as is, e.g. 5".
 */
public class VoiceItem {
	private String id;
	private String path;
	private String createTime;
	private String length;
	private boolean fromMe;
	private String type;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getLength() {
		return length;
	}

	public void setLength(String length) {
		this.length = length;
	}

	public boolean isFromMe() {
		return fromMe;
	}

	public void setFromMe(boolean fromMe) {
		this.fromMe = fromMe;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
