/*
 * Serializable holder for one shop's details, each kept as a string or a string array.
 * FavoriteTakeaway saves these fields by reflection and uses each field name as the column name,
 * so renaming a field changes the column it is written to.
 */
package com.zalnelix.phone.android.takeaway.bean;

import java.io.Serializable;

/**
 * Shop's information
 */
public class ShopInfo implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	public String id;					//unique 店铺id
	public String name;					//店铺名称
	public String bussdist;				//商圈
	public String district;				//区县
	public String address;
	public String coords;				//地图坐标
	public String latitude;
	public String longitude;
	public String price;
	public String contact;				//客服电话
	public String opentime;
	public String menu;					//文本菜单
	public String country;
	public String city;
	public String class1;				//分类1
	public String class2;				//分类2
	public String lastmodified;
	/**
	 * String[] fields like this are saved joined with single spaces and rebuilt by splitting on
	 * spaces, so an element that itself contains a space comes back as several.
	 */
	public String[] landmarks;
	public String[] field_indexed_cat;
	public String[] field_indexed_dish;
	public String[] field_diliver_fee;
	public String[] field_diliver_range;
	public String[] field_minconsume;
	public String bbdtek_distance;        //不保存到收藏表
	public String list_image;             //店铺列表logo图片
	public String status;                 //店铺营业状态
	public String popularity;             //店铺人气
	public String lookups;                //店铺订单量
	public String source;
	public String comments;
	public String valid;                  //是否有效
	
}
