package com.zaldavan.orm.base.db;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

public class IResolver {
    
	private Uri contentUri;
	
	public IResolver(){}

	/**
	 * Builds a new URI on every call, so each ormName gets its own path.
	 */
	public static Uri getContetnUriStatic(Context context,String ormName){
		return Uri.parse("content://"+
				DBFactory.getInstance(context).getDbAuthority()+
				"/"+ormName);
	}
	
    public Uri getContetnUri(Context context,String ormName){
    	// The URI is kept and rebuilt whenever a different ormName is passed.
    	if(contentUri == null || !TextUtils.equals(ormName, contentUri.getLastPathSegment())){
    		contentUri = Uri.parse("content://"+
    				DBFactory.getInstance(context).getDbAuthority()+
    				"/"+ormName);
    	}
    	return contentUri;
	}
    
}
