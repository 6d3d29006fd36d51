/*
 * Holds a parsed list of membership products: a response code and message plus entries whose id,
 * price, validity date and times are all kept as strings.
 */
package com.galdeza.theater.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class VipProductInfo implements Serializable {
    public String code;
    public String msg;
    public ArrayList<DataList> data;

    public static class DataList implements Serializable{
        public String id;
        public String price;
        public String validityDate;
        public String times;
    }
}
