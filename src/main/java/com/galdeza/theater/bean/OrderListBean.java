/*
 * Maps one page of orders: data holds data_list and page, whose total counts the orders across all
 * pages. Every order field is text, including the money amount and the dates, so any arithmetic
 * needs parsing first.
 */
package com.galdeza.theater.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class OrderListBean implements Serializable {
    public String code;
    public DataBean data;

    public static class DataBean implements Serializable {
        public ArrayList<Data> data_list;
        public Page page;
    }

    public static class Page implements Serializable {
        public int total;
    }

    public static class Data implements Serializable {
        public String file_url;
        public String live_name;
        public String order_number;
        public String oper_money;
        public String channel_type;
        public String create_time;
        public String gift_img;
        public String gift_name;
        public String validity_date;
    }
}
