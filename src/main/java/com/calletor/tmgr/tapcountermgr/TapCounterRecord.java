/*
 * One counter record: its database id, alias name, favourite index and tags. The tags are kept
 * both as CounterItem objects and as a comma-joined title string. joinTags builds the string from
 * checked items for storage, and parseTags rebuilds checked items from it on load.
 */
package com.calletor.tmgr.tapcountermgr;

import java.util.ArrayList;
import java.util.Iterator;

public class TapCounterRecord {

	long recordId;
	String aliasName;
	ArrayList<CounterItem> tags = new ArrayList<CounterItem>();

	/**
	 * Removes unchecked items from the given list itself and returns that same list, not a copy.
	 */
	public static ArrayList<CounterItem> filterChecked(ArrayList<CounterItem> tags) {
		for (Iterator<CounterItem> it = tags.iterator(); it.hasNext(); ) {
			if (it.next().checked == false) {
				it.remove();
			}
		}
		return tags;
	}

	public String getAliasName() {
		return aliasName;
	}

	public void setRecordId(long id) {
		this.recordId = id;
	}

	public void setAliasName(String aliasName) {
		this.aliasName = aliasName;
	}

	public void setTags(ArrayList<CounterItem> tags) {
		this.tags = tags;
	}

	public ArrayList<CounterItem> getTags() {
		return tags;
	}

	int favIndex;
	public void setFavIndex(int index) { favIndex = index; }

	String tagIds;
	public void setTagIds(String ids) { tagIds = ids; }
	public void joinTags(ArrayList<CounterItem> tagItems) {
		// Like filterChecked, this removes unchecked items from the caller's own list.
		for ( Iterator<CounterItem> it = tagItems.iterator(); it.hasNext(); ) {
			if (it.next().checked == false) {
				it.remove();
			}
		}
		tagIds = "";
		// Titles are joined with commas and no trailing comma: checked titles "a" and "b" give
		// "a,b", and no checked items give an empty string.
		for (int index = 0; index < tagItems.size(); index++) {
			tagIds += tagItems.get(index).title;
			if( index != tagItems.size() - 1 ) {
				tagIds += ",";
			}
		}
	}
	public String getTagIds() { return tagIds; }

	public void parseTags(String src) {
		if(src == null) { return; }
		// Empty pieces are skipped, so "a,,b" yields two items, "a" and "b", both checked. A null
		// src returns early and leaves tags unchanged.
		String[] tagTitles = src.split(",");
		int counter = 0;
		tags.clear();
		for( counter = 0; counter < tagTitles.length; counter++ ) {
			if( tagTitles[counter] == null || tagTitles[counter].compareTo("") == 0 ) {
				continue;
			}
			else {
				CounterItem item = new CounterItem();
				item.title = tagTitles[counter];
				item.checked = true;
				tags.add(item);
			}
		}
	}

	public int getFavIndex() {
		return favIndex;
	}

	public long getRecordId() {
		return recordId;
	}
}
