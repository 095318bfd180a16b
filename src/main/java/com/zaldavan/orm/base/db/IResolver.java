package com.zaldavan.orm.base.db;

import android.content.Context;
import android.net.Uri;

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
    	// Only the first ormName is kept. Later calls return that URI whatever name they pass.
    	if(contentUri == null){
    		contentUri = Uri.parse("content://"+
    				DBFactory.getInstance(context).getDbAuthority()+
    				"/"+ormName);
    	}
    	return contentUri;
	}
    
}
