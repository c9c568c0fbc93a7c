/*
 * Carries one page of shop results with its count, empty flag and starting offset.
 */
package com.zalnelix.phone.android.takeaway.bean;

public class ShopInfoAndNum {
	
	public boolean empty = false;
	public ShopInfo[] shoplist = null;
	public int      num         = 0;
	public int      start;            //当前返回的店铺列表数据的起始位置
	
}
