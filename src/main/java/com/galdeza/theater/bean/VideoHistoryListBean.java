/*
 * Wraps a list of VideoTypeListInfoBean entries, reusing that entry shape for history.
 */
package com.galdeza.theater.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class VideoHistoryListBean implements Serializable {
    public ArrayList<VideoTypeListInfoBean.DataList> data;
}
