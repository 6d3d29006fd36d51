package com.galdeza.theater.bean;

import java.io.Serializable;

/**
 * Payment order reply; the pay URL is in one of two fields depending on the kind of order.
 */
public class PayStateBean implements Serializable {
    public String code;
    public Data data;

    public static class Data implements Serializable {
        public String orderNo;
        /** Pay page URL: mwebUrl for member and ticket orders, mweb_url for gift orders. */
        public String mwebUrl;
        public String mweb_url;
    }
}
