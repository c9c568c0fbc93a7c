/*
 * Holds app-wide shared state in one lazily created instance: an image cache, lists of nearby and
 * searched shops, type and district data, nested list data, two string maps and a version-check
 * flag. Each getter returns the live container made in the constructor, so callers read and change
 * the same objects and see each other's changes. No container is replaced after construction.
 */
package com.zalnelix.phone.android.takeaway.util;

import android.graphics.drawable.Drawable;
import android.util.Log;

import com.zalnelix.phone.android.takeaway.bean.ShopInfo;
import com.zalnelix.phone.android.takeaway.bean.ShopTypesAndDists;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Application setup global cache map
 */
public class GlobalCache {
	
	public static final String  TAG               = "GlobalCache";
	
	private static GlobalCache instance      = null;
	/**
	 * Values are soft references, so the garbage collector may clear a drawable under memory
	 * pressure; a key that is present can still yield null from get().
	 */
	private Map<String, SoftReference<Drawable>>         imageCache        = null;
	private ArrayList<HashMap<String, Object>> aroundcontents     = null;
	private ArrayList<HashMap<String, Object>> searchcontents     = null;
	private ShopTypesAndDists dists            = null;
	private List<Map<String, String>> topList    = null;
	private List<List<Map<String, String>>> nestList = null;
	private Map<String, String>ptloc = null;
	private Map<String, String>searchinfo = null;
	/**
	 * Starts false and is changed only through setVersionChecked.
	 */
	private Boolean versionchecked = false;
	private ArrayList<ShopInfo> aroundshopinfolist = null;
	
	private GlobalCache() {
		super();
		Log.i(TAG, "GlobalCache");
		imageCache = new HashMap<String, SoftReference<Drawable>>();
		aroundcontents = new ArrayList<HashMap<String, Object>>();
		searchcontents = new ArrayList<HashMap<String, Object>>();
		topList          = new ArrayList<Map<String, String>>();
		nestList         = new ArrayList<List<Map<String, String>>>();
		dists            = new ShopTypesAndDists();
		ptloc            = new HashMap<String, String>();
		searchinfo       = new HashMap<String, String>();
		aroundshopinfolist = new ArrayList<ShopInfo>();
	}
	
	public static GlobalCache getInstance() {
		Log.i(TAG, "getInstance");
		// Created on the first call and returned on every later one.
		if (instance == null) {
			instance = new GlobalCache();
		}
		return instance;
	}
	
	@Override
	public Object clone() {
		// Refusing clone stops a second copy of the cache from being made through it.
		throw new RuntimeException("GlobalCache should not be cloned!");
	}
	
	public Map<String, SoftReference<Drawable>> getImageCache() {
		return this.imageCache;
	}
	
	/**
	 * 返回设备当前位置周边商家信息
	 * 
	 * @return
	 */
	public ArrayList<HashMap<String, Object>> getAroundContents() {
		return this.aroundcontents;
	}
	
	public ArrayList<HashMap<String, Object>> getSearchContents() {
		return this.searchcontents;
	}
	
	public List<Map<String, String>> getTopList() {
		return this.topList;
	}
	
	public List<List<Map<String, String>>> getNestList() {
		return this.nestList;
	}

	public ShopTypesAndDists getDists() {
		return this.dists;
	}
	
	public Map<String, String> getPtLoc() {
		return this.ptloc;
	}
	
	public  Map<String, String> getSearchinfo(){
		return this.searchinfo;
	}
	
	public  Boolean getVersionChecked(){
		return this.versionchecked;
	}
	
	public void setVersionChecked(Boolean flag){
		this.versionchecked = flag;
	}
	
	public ArrayList<ShopInfo> getAroundShopInfoList() {
		return this.aroundshopinfolist;
	}
	
}
