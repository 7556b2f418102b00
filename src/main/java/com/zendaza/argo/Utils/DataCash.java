package com.zendaza.argo.Utils;

import com.zendaza.argo.Others.DataCashKeys;

import java.util.HashMap;

/**
 * Process-wide singleton with three separate maps keyed by class, string and DataCashKeys. A value
 * put under one kind of key is not found under another. The maps are created on first use, and
 * removeAllData drops them.
 */
public class DataCash {

    private HashMap<Class<?>, Object> classMap;
    private HashMap<String, Object> stringMap;
    private HashMap<DataCashKeys, Object> dataCashKeyMap;

    private static volatile DataCash instance;



    /**
     * Double-checked locking. The volatile field makes the instance visible only after it is fully
     * constructed.
     */
    public static DataCash getInstance() {
        if (instance == null) {
            synchronized (DataCash.class) {
                if (instance == null) {
                    instance = new DataCash();
                }
            }
        }
        return instance;
    }

    /**
     * use it to save your data with help of class name
     * example: put(ArrayList<UserInfo>); //you should have to get it back with if ArrayList.class is used
     * */
    public synchronized <T> void put(T td) {
        if (classMap == null) {
            classMap = new HashMap<Class<?>, Object>();
        }
        // The key is the runtime class, so generic types are lost. ArrayList<A> and ArrayList<B>
        // share ArrayList.class and overwrite each other. A null td throws NullPointerException.
        classMap.put(td.getClass(), td);
    }

    /**
     * use it to save your data with help of string
     * example: put("user_list", ArrayList<UserType>)
     * */
    public synchronized <T> void put(String key, T data) {
        if (stringMap == null) {
            stringMap = new HashMap<String, Object>();
        }
        stringMap.put(key, data);
    }

    /**
     * use it to save your data with help of a key
     * example: put(DataCashKeys.KEY_USER_LIST, ArrayList<UserType>)
     * */
    public synchronized <T> void put(DataCashKeys key, T data) {
        if (dataCashKeyMap == null) {
            dataCashKeyMap = new HashMap<DataCashKeys, Object>();
        }
        dataCashKeyMap.put(key , data);
    }

    /**
     * use it to get back your data save from class
     * example: ArrayList<UserInfo> list = get(ArrayList.class);
     * */
    public synchronized <T> T get(Class classDraft) {
        if (classMap == null) {
            classMap = new HashMap<Class<?>, Object>();
        }
        // Unchecked cast. A wrong T fails with ClassCastException at the caller's assignment, not
        // here.
        T d = (T) classMap.get(classDraft);
        return d;
    }

    /**
     * use it to get back your data save from string
     * example: ArrayList<UserInfo> list = get("user_list");
     * */
    public synchronized <T> T get(String key) {
        if (stringMap == null) {
            stringMap = new HashMap<String, Object>();
        }
        T d = (T) stringMap.get(key);
        return d;
    }

    /**
     * use it to get back your data save from key
     * example: ArrayList<UserInfo> list = get(DataCashKeys.KEY_USER_LIST);
     * */
    public synchronized <T> T get(DataCashKeys key) {
        if (dataCashKeyMap == null) {
            dataCashKeyMap = new HashMap<DataCashKeys, Object>();
        }
        T d = (T) dataCashKeyMap.get(key);
        return d;
    }

    /**
     * same as above, instead it remove the data after getting it
     * */
    public synchronized <T> T getAndRemove(Class classDraft) {
        if (classMap == null) {
            classMap = new HashMap<Class<?>, Object>();
            // A map that was never created cannot hold the key, so null is returned after creating
            // it.
            return null;
        }

        T d = (T) classMap.get(classDraft);
        // A stored null is returned but not removed, which makes it look absent. Use
        // isDataInserted to tell the two apart.
        if(d != null)
            classMap.remove(classDraft);

        return d ;
    }

    /**
     * same as above, instead it remove the data after getting it
     * */
    public synchronized <T> T getAndRemove(String key) {
        if (stringMap == null) {
            stringMap = new HashMap<String, Object>();
            return null;
        }

        T d = (T) stringMap.get(key);
        if(d != null)
            stringMap.remove(key);

        return d;
    }

    /**
     * same as above, instead it remove the data after getting it
     * */
    public synchronized <T> T getAndRemove(DataCashKeys key) {
        if (dataCashKeyMap == null) {
            dataCashKeyMap = new HashMap<DataCashKeys, Object>();
            return null;
        }

        T d = (T) dataCashKeyMap.get(key);
        if(d != null)
            dataCashKeyMap.remove(key);

        return d;
    }

    /**
     * remove the data from cash memory
     * return type "void"
     * example: remove(ArrayList.class)
     * */
    public synchronized void remove(Class classDraft) {
        if (classMap != null && classMap.containsKey(classDraft)) {
            classMap.remove(classDraft);
        }
    }

    /**
     * remove the data from cash memory
     * return type "void"
     * example: remove("user_list")
     * */
    public synchronized void remove(String key) {
        if (stringMap != null && stringMap.containsKey(key)) {
            stringMap.remove(key);
        }
    }

    /**
     * remove the data from cash memory
     * return type "void"
     * example: remove(DataCashKeys.KEY_USER_LIST)
     * */
    public synchronized void remove(DataCashKeys key) {
        if (dataCashKeyMap != null && dataCashKeyMap.containsKey(key))
            dataCashKeyMap.remove(key);
    }

    /*
    * remove all the data cash values
    * */
    public synchronized void removeAllData()
    {
        // The next put or get recreates each map.
        stringMap = null;
        classMap = null;
        dataCashKeyMap = null;
    }

    /**
     * finding the date with help of class instances
     * return true if there
     * */
    public synchronized boolean isDataInserted(Class classDraft) {
        // containsKey, so this is true even when the stored value is null.
        return classMap != null && classMap.containsKey(classDraft);
    }

    /**
     * finding the date with help of string
     * return true if there
     * */
    public synchronized boolean isDataInserted(String key) {
        return stringMap != null && stringMap.containsKey(key);
    }

    /**
     * finding the date with help of key
     * return true if there
     * */
    public synchronized boolean isDataInserted(DataCashKeys key) {
        return dataCashKeyMap != null && dataCashKeyMap.containsKey(key);
    }
}
