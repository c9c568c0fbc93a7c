/*
 * Groups three lists of string maps for shop types, districts and business districts, which
 * isEmpty checks and clean empties in place.
 */
package com.zalnelix.phone.android.takeaway.bean;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * used for getting on types and distances information
 */
public class ShopTypesAndDists {
	
	public ShopTypesAndDists() {
		super();
		types = new ArrayList<LinkedHashMap<String, String>>();
		district = new ArrayList<LinkedHashMap<String, String>>();
		bussdist = new ArrayList<LinkedHashMap<String, String>>();
	}
	
	/**
	 * The null initializers run before the constructor body, which then replaces them, so every
	 * instance starts with three empty lists.
	 */
	public ArrayList<LinkedHashMap<String, String>> types = null;
	public ArrayList<LinkedHashMap<String, String>> district = null;
	public ArrayList<LinkedHashMap<String, String>> bussdist = null;
	
	public Boolean isEmpty() {
		if (types.isEmpty() && district.isEmpty() && bussdist.isEmpty()) {
			return true;
		} else {
			return false;
		}
	}
	
	public void clean() {
		types.clear();
		district.clear();
		bussdist.clear();
	}
	
}
