package com.fenvitix.guardenvoy.model;

import java.io.Serializable;
import java.util.List;

/**
 * A service journal as the server sends it: savedate in seconds, url holds the pictures joined
 * by "|".
 */
public class Journal implements Serializable {
	public long id;
	public int did;
	public String content;
	public String url;
	public int viewnum;
	public int commentnum;
	public long savedate;
	public List<JournalComment> list;

	public long getSavedate() {
		return savedate;
	}

	public int getDid() {
		return did;
	}

	public String getContent() {
		return content;
	}

	public String getUrl() {
		return url;
	}

	public int getViewnum() {
		return viewnum;
	}

	public int getCommentnum() {
		return commentnum;
	}

	public List<JournalComment> getList() {
		return list;
	}

	@Override
	public String toString() {
		return "Journal [id=" + id + ", did=" + did + ", content=" + content + ", savedate=" + savedate + "]";
	}
}
