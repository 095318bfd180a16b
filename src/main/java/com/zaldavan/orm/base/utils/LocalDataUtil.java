package com.zaldavan.orm.base.utils;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class LocalDataUtil {

    public static final int TYPE_IMAGE = 3;
    public static final int TYPE_PDF = 1;
    public static final int TYPE_UNKNOW = -1;
    public static final int TYPE_WORD = 2;
    public static final int TYPE_ZIP = 4;
    private static LocalDataUtil instance;
    private ConcurrentHashMap<String, String> dataMap = new ConcurrentHashMap<>();

    private LocalDataUtil() {
    }

    public static synchronized LocalDataUtil getInstance() {
        if (instance == null) {
            instance = new LocalDataUtil();
        }
        return instance;
    }

    public static String idToUri(String itemId, String fileType) {
        if ("pdf".equals(fileType))
            return String.format("localdata://type=%s&id=%s", new Object[]{Integer.valueOf(1), itemId});
        if (!"doc".equals(fileType)) {
            if ("docx".equals(fileType)) {
                return String.format("localdata://type=%s&id=%s", new Object[]{Integer.valueOf(2), itemId});
            }
            if ("xls".equals(fileType)) {
                return String.format("localdata://type=%s&id=%s", new Object[]{Integer.valueOf(2), itemId});
            }
            if ("xlsx".equals(fileType)) {
                return String.format("localdata://type=%s&id=%s", new Object[]{Integer.valueOf(2), itemId});
            }
            if ("png".equals(fileType)) {
                return String.format("localdata://type=%s&id=%s", new Object[]{Integer.valueOf(3), itemId});
            }
            if ("jpg".equals(fileType)) {
                return String.format("localdata://type=%s&id=%s", new Object[]{Integer.valueOf(3), itemId});
            }
            if ("zip".equals(fileType)) {
                return String.format("localdata://type=%s&id=%s", new Object[]{Integer.valueOf(4), itemId});
            }
            return String.format("localdata://type=%s&id=%s", new Object[]{Integer.valueOf(-1), itemId});
        }
        return String.format("localdata://type=%s&id=%s", new Object[]{Integer.valueOf(2), itemId});
    }

    public static int uriToType(String uri) {
        if (uri.startsWith("localdata://")) {
            String type = uri.substring(uri.indexOf("=") + 1, uri.indexOf("&"));

            try {
                return Integer.parseInt(type);
            } catch (Exception e) {
                logger.e(e);
            }
        }
        return -1;
    }

    public static String uriToid(String uri) {
        if (uri.startsWith("localdata://"))
            return uri.substring(uri.lastIndexOf("=") + 1);
        return "";
    }

    public void clean() {
        this.dataMap.clear();
    }

    public String getData(String id) {
        try {
            // An unknown id returns null, while a null id makes ConcurrentHashMap throw, which is
            // caught and turned into an empty string.
            return this.dataMap.get(id);
        } catch (Exception e) {
            logger.e(e);
        }
        return "";
    }

    public Set<String> getKeySet() {
        try {
            // The returned set is a live view of the map, so later puts, removes and clean show
            // through it.
            return this.dataMap.keySet();
        } catch (Exception e) {
            logger.e(e);
        }
        return null;
    }

    public void putKeyValue(String key,String value){
        try {
            this.dataMap.put(key,value);
        } catch (Exception e) {
            logger.e(e);
        }
    }


    public void remove(String id) {
        this.dataMap.remove(id);
    }

    public String setData(String data) {
        try {
            // The id is the hash code of the current time joined with a random number, written as
            // decimal text and possibly negative. A null data value makes put throw, so the caller
            // gets an empty string and nothing is stored.
            String id = System.currentTimeMillis() + "" + Math.random();
            id = "" + id.hashCode();
            this.dataMap.put(id, data);
            return id;
        } catch (Exception e) {
            logger.e(e);
        }
        return "";
    }
}
