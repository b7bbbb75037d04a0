package com.fenvitix.guardenvoy.model;

import java.io.Serializable;

/** One comment on a journal, as the server sends it. */
public class JournalComment implements Serializable {
	public String name;
	public String content;

	public String getName() {
		return name;
	}

	public String getContent() {
		return content;
	}
}
