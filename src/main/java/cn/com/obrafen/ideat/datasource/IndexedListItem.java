/*
 * Plain data holder for an index key, a title and a link.
 */
package cn.com.obrafen.ideat.datasource;

/**
 * 目录结构
 */
public class IndexedListItem {
    public String mIndexKey;
    public String mTitle;
    public String mLink;
}
