/*
 * Plain data holder for one playground category: its tab image and its rows, each row with a
 * column count and its apps in order.
 */
package kr.co.sysavan.bodlebookiap.playground;

import java.util.ArrayList;
import java.util.List;

import kr.co.sysavan.bodlebookiap.StoreJson;

/**
 * 놀이터 카테고리: a tab image and rows of apps, from the config's playground "category_list".
 */
public class Category {
    public StoreJson.WebData tabImage;
    public List<Row> rows = new ArrayList<Row>();

    public static class Row {
        /** number of columns the row is laid out in */
        public int maxCol;
        public List<PlaygroundApp> apps = new ArrayList<PlaygroundApp>();
    }
}
