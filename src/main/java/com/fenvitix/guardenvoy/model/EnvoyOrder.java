/*
 * Serializable service order whose int status codes, zero through seven, and two order-type codes
 * are plain public constants matched against the status and ordertype fields. Fields are public
 * yet also have getters and setters. The date helpers treat startdate and enddate as seconds,
 * multiplying by 1000 before handing them to Calendar. They derive the whole days the order spans,
 * the days left until it ends, and a formatted last day of use.
 */
package com.fenvitix.guardenvoy.model;

import com.fenvitix.guardenvoy.Util;

import java.io.Serializable;
import java.util.Calendar;

public class EnvoyOrder implements Serializable{
	/*订单状态：未确认*/
	public final static int STATUS_UN_CONFIRM = 0;
	/*订单状态：使用中*/
	public final static int STATUS_IN_SERVICE = 1;
	/*订单状态：拒绝确认*/
	public final static int STATUS_EV_REJECT = 2;
	/*订单状态：完成*/
	public final static int STATUS_COMPLETED = 3;
	/*订单状态：取消*/
	public final static int STATUS_CANCLED = 4;
	/*订单状态：即将开始*/
	public final static int STATUS_WILL_SERVICE = 5;
	/*订单状态：终止*/
	public final static int STATUS_TERMINATE = 6;
	/*订单状态：未付款*/
	public final static int STATUS_UN_PAY = 7;
	
	public final static int ORDER_TYPE_BASIC = 11; //精品服务
	public final static int ORDER_TYPE_DERIVE = 1; //远程衍生
	
	/**
	 * Fixed serialization version id; changing it stops earlier serialized forms of this class
	 * from being read back.
	 */
	private static final long serialVersionUID = 1L;
	public String orderid; // 订单号
	public int did; // 套餐ID
	public String imei;
	public int iscomment; //(0表示没有评论，1表示已经评论)
	public long startdate; // 开始使用时间 秒
	public long enddate;   // 结束使用时间 秒 
	public long savedate;  // 服务订购时间
	public int status; // 0:未确认，1：使用中，2：订单拒绝确认，3:已完成, 4：已取消，5:即将开始服务, 6:订单终止,7：未付款
	public int isread; // 0：未查看，1：已查看
	public int score;   // 评分
	public double price;// 服务价格
	public String fullname; // 服务名称
	public String photo; // 订单LOGO
	public String ordername;  // 服务商名称
	
	public String orderhead;  //服务商头像
	public String orderphone;  //服务商电话
	
	public String subject; //订单内容
	/**
	 * Meant to hold one of the ORDER_TYPE_ codes above, such as 11 or 1.
	 */
	public int ordertype; //订单类型

	public String getOrderid() {
		return orderid;
	}

	public int getDid() {
		return did;
	}

	public String getImei() {
		return imei;
	}

	public int getIscomment() {
		return iscomment;
	}

	public long getStartdate() {
		return startdate;
	}

	public long getEnddate() {
		return enddate;
	}

	public long getSavedate() {
		return savedate;
	}

	public int getStatus() {
		return status;
	}

	public int getIsread() {
		return isread;
	}

	public int getScore() {
		return score;
	}

	public double getPrice() {
		return price;
	}

	public String getFullname() {
		return fullname;
	}

	public String getPhoto() {
		return photo;
	}

	public String getOrdername() {
		return ordername;
	}

	public String getOrderhead() {
		return orderhead;
	}

	public String getOrderphone() {
		return orderphone;
	}

	public void setOrderid(String orderid) {
		this.orderid = orderid;
	}

	public void setDid(int did) {
		this.did = did;
	}

	public void setImei(String imei) {
		this.imei = imei;
	}

	public void setIscomment(int iscomment) {
		this.iscomment = iscomment;
	}

	public void setStartdate(long startdate) {
		this.startdate = startdate;
	}

	public void setEnddate(long enddate) {
		this.enddate = enddate;
	}

	public void setSavedate(long savedate) {
		this.savedate = savedate;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setIsread(int isread) {
		this.isread = isread;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public void setFullname(String fullname) {
		this.fullname = fullname;
	}

	public void setPhoto(String photo) {
		this.photo = photo;
	}

	public void setOrdername(String ordername) {
		this.ordername = ordername;
	}

	public void setOrderhead(String orderhead) {
		this.orderhead = orderhead;
	}

	public void setOrderphone(String orderphone) {
		this.orderphone = orderphone;
	}

	public String getSubject() {
		return subject;
	}

	public int getOrdertype() {
		return ordertype;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setOrdertype(int ordertype) {
		this.ordertype = ordertype;
	}

	@Override
	public String toString() {
		return "EnvoyOrder [orderid=" + orderid + ", did=" + did + ", imei="
				+ imei + ", iscomment=" + iscomment + ", startdate="
				+ startdate + ", enddate=" + enddate + ", savedate=" + savedate
				+ ", status=" + status + ", isread=" + isread + ", score="
				+ score + ", price=" + price + ", fullname=" + fullname
				+ ", photo=" + photo + ", ordername=" + ordername
				+ ", orderhead=" + orderhead + ", orderphone=" + orderphone
				+ ", subject=" + subject + ", ordertype=" + ordertype + "]";
	}

	/**
	 * Whole days between startdate and enddate, truncated, with no reference to the current time.
	 */
	public int getTotalDays() {
		Calendar cal = Calendar.getInstance();
		// Seconds become milliseconds; reading getTimeInMillis straight back gives the same value,
		// so the Calendar adds no time-zone adjustment.
		cal.setTimeInMillis(startdate * 1000);
		long startTime = cal.getTimeInMillis();
		
		cal.setTimeInMillis(enddate * 1000);
		long endTime = cal.getTimeInMillis();
		
		// The divisor 86,400,000 fits in an int. For example start 0 and end 129600 seconds (1.5
		// days) give 1, and end 172800 gives 2.
		return (int) ((endTime-startTime)/ (1000 * 60 * 60 * 24));
	}
	
	/**
	 * Formats the day before enddate with the pattern below, through Util.format24HourTime.
	 */
	public String getUseEndDate() {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(enddate * 1000);
		// Steps back one calendar day in the default time zone, so an end at midnight on the 10th
		// is reported as midnight on the 9th.
		cal.add(Calendar.DATE, -1);
		return Util.format24HourTime(cal, "yyyy-MM-dd HH:mm:ss");
	}

	/**
	 * Days left from the current clock time until enddate, measured in milliseconds.
	 */
	public int reminderDay() {
		Calendar cal = Calendar.getInstance();
		long currentTime = cal.getTimeInMillis();
		cal.setTimeInMillis(enddate * 1000);
		long endTime = cal.getTimeInMillis();
		// The cast truncates toward zero, so 1.9 days left gives 1, anything under a full day
		// gives 0, and a past enddate gives zero or a negative count.
		return (int) ((endTime-currentTime)/ (1000 * 60 * 60 * 24));
	}
}
