package net.sf.renteno;

/**
 * one regex match of a filterFragment: the matched text
 * and its start/end offsets in the queryStr
 *
 */
public class MatchRec {

	private String content;

	private int start;

	private int end;

	public MatchRec(String content, int start, int end) {
		this.content = content;
		this.start = start;
		this.end = end;
	}

	public String getContent() {
		return content;
	}

	public int getStart() {
		return start;
	}

}
