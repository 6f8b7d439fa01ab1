/*
 * Plain holder of three public strings, read and written directly, unchecked.
 */
package cn.com.obrafen.ideat.datasource;

public class TabBarItemData {
    public String mTitle;
    public String mImageUrl;
    public String mDefaultUrl;
}
