/*
 * Holds one process-wide database setup: an authority string read through CIMUtil, a fixed
 * database name, version 36, and a map of table objects. The first getInstance call runs the
 * constructor, which reads the authority and then instantiates a fixed list of ITable class names
 * by reflection. Each table is keyed by the character sum of its class name. IResolver builds its
 * content URIs from the authority kept here.
 */
package com.zaldavan.orm.base.db;

import android.content.Context;

import com.zaldavan.orm.base.utils.CIMUtil;
import com.zaldavan.orm.base.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DBFactory {

	private static DBFactory instance;
	private String dbAuthority;
	private int dbVersion = 36;
	private Map<Integer,ITable> tables = new HashMap<Integer,ITable>();
	
	private DBFactory(Context context){
		this.dbAuthority = CIMUtil.getRLMetaDataValue(context, "cip_db_authority");
		initTables(context);
	}
	
	// key of a table: sum of the characters of its class name
	private int keyOf(String value){
		if(StringUtils.isNull(value)){
			return 0;
		}
		char[] cs = value.toCharArray();
		int sum = 0 ;
		for(char c : cs){
			// Example: "ab" gives 97 + 98 = 195; names with equal sums share a key, so the later
			// put replaces the earlier table.
			sum += c;
		}
		return sum;
	}
	
	private void initTables(Context context){
		/**
		 * orm lib
		 */
		List<String> ormtables = new ArrayList<String>();
		ormtables.add("com.zaldavan.orm.lib.ci.plugin.NetDataTable");//net data
		ormtables.add("com.zaldavan.orm.lib.cibase.download.DownloadTable");//download data
		ormtables.add("com.zaldavan.orm.lib.cibase.upload.UploadTable");//upload data
		ormtables.add("com.zaldavan.orm.lib.cibase.player.cache.PlayExtendsTable");//player cache
		ormtables.add("com.zaldavan.orm.lib.ci.slog.sreport.SLogTable");//slog table
		ormtables.add("com.zaldavan.orm.lib.cibase.count.OrmCountTable");//count table
		
		List<String> tabs = ormtables;
		
		if(tabs.isEmpty()){
			return;
		}
		for (String clz : tabs) {
			try {
				// A class that cannot be found, cannot be instantiated or is not an ITable is
				// dropped by the empty catch, so the map holds only the tables that loaded.
				Class<?> clzss = CIMUtil.getClassByName(context, clz);
				if(clzss != null){
					ITable itable = (ITable) clzss.newInstance();
					if(itable != null){
						tables.put(keyOf(clz),itable);
					}
				}
			} catch (Exception e) {
			}
		}
	}
	
	public String getDbName(){
		return "orm_db_20170518";
	}
	
	public static DBFactory getInstance(Context context){
		// The Context of the first call builds the instance; later calls get that instance
		// whatever context they pass.
		if(instance == null){
			instance = new DBFactory(context);
		}
		return instance;
	}
	
	public int getDbVersion() {
		return dbVersion;
	}

	public String getDbAuthority() {
		return dbAuthority;
	}

	public Map<Integer, ITable> getTables() {
		return tables;
	}
	
	
}
