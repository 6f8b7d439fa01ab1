/*
 * Supplies a ViewPager with one article fragment per URL, creating each on first request and
 * caching it by position. notifyDestroyData empties the cache, so later getItem calls build fresh
 * fragments.
 */
package cn.com.obrafen.ideat.view;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;

import cn.com.obrafen.ideat.fragment.ArticleFragment;

import java.util.List;

/**
 * One ArticleFragment a URL, made once and kept, so that getItem gives the page in view.
 */
public class ArticlePagerAdapter extends FragmentPagerAdapter {
    /**
     * The list is kept as passed, not copied, so changes to the caller's list change the page
     * count.
     */
    private final List<String> mArticleUrls;
    private final SparseArray<ArticleFragment> mFragments = new SparseArray<ArticleFragment>();

    public ArticlePagerAdapter(FragmentManager fragmentManager, List<String> articleUrls) {
        super(fragmentManager);
        mArticleUrls = articleUrls;
    }

    @Override
    public Fragment getItem(int position) {
        ArticleFragment fragment = mFragments.get(position);
        if (fragment == null) {
            fragment = ArticleFragment.newInstance("", mArticleUrls.get(position));
            mFragments.put(position, fragment);
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return mArticleUrls.size();
    }

    public void notifyDestroyData() {
        mFragments.clear();
    }
}
