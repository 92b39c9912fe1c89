/*
 * Serializable holder for one sentence: ids, texts, level, parent, page, audio bytes and audio
 * fields.
 */
package com.kk.union.kkyingyuk.bean;

import java.io.Serializable;

public class SentenceInfo implements Serializable {
	/**
	 * A fixed id keeps serialized copies readable after compatible field changes.
	 */
	private static final long serialVersionUID = 1L;

	public int    id;
	public int    bookId;
	public String name;
	public String cn;
	public String simpleName;
	public String resource;
	public int    level;
	public int    parentId;
	public byte[] audio;

	public int    sequence;
	public int audioEn;
	public int audioSt;
	public String pageNo;
	public String audioUri;
	@Override
	public String toString() {
		return " id: "+id+"  name:"+name+" level:"+level   ;
	}
}
