/*
 * Plain data holder for one recommended app: link, title, image URL and a bitmap.
 */
package cn.com.obrafen.ideat.datasource;

import android.graphics.Bitmap;

/**
 * 我们推荐
 */
public class RecommendedAppItem {
    public String mLinkUrl;
    public String mTitleText;
    public String mImageUrl;
    public Bitmap mPendingBitmap;
}
