/*
 * Plain serializable record of a derived-service order, where public mutable fields hold the
 * customer's personal and health details, the two condition flags and the service time window, and
 * string constants name the order's states from not started through finished or cancelled.
 */
package com.fenvitix.guardenvoy.model;

import java.io.Serializable;

public class DeriveOrder implements Serializable{
	//待开始
	public final static String STATUS_UNSTART ="0";
	//进行中
	public final static String STATUS_STARTED ="1";
	//已完成
	public final static String STATUS_FINISH ="2";
	//已取消
	public final static String STATUS_CANCELED ="-1";
	
	public String order_sn;
	public String username;
	public String phone;
	public String age;
	public String address;  //上门服务地址
	public String ds_name;
	public String height;
	public String weight;
	public String bloodgroup;
	public String head;
	public String one; //高血压
	public String two; //糖尿病
	public long savedate; //服务订购时间
	public String imei;
	public String sex;
	public String birthdate;
	public String idnumber;
	public String fullname;
	public long startdate; //衍生服务开始时间
	public long enddate;  //衍生服务结束时间
	public String step;
	/**
	 * Held as an int, while the STATUS_ constants above are strings, so one side must be converted
	 * before the two are compared.
	 */
	public int status;
	public String account;
	public String profession;
}
