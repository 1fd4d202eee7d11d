/*
 * Opens the KokoTimeDatabase under the name "kokotimedbsubs" with the value 256, and adds a call
 * that deletes every row of PostData.
 */
package com.jalmeno.kokotime_recorder.data;

import android.content.Context;

/**
 * SUBSDB database handling 
 */
public class SubsDatabase extends KokoTimeDatabase {

	public SubsDatabase(Context context) {
		super(context, "kokotimedbsubs", 256);
	}
	
	public void clearPostData() {
		executeRawSql("delete from PostData;");
	}

}
