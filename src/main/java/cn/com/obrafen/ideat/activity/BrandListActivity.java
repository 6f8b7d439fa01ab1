/*
 * Builds a brand list for the indexed-list screen, fetching remote data as soon as it is created.
 * The JSON is turned into items whose index key is the first character of the brand name. Items
 * are sorted by that key, and groups whose key starts with "other" are appended unsorted at the
 * end. buildIndexMap maps each key to the position where its run of items starts. Clicking an item
 * with a usable link opens it in WebViewActivity with its title.
 */
package cn.com.obrafen.ideat.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.com.obrafen.ideat.datasource.IndexedListItem;
import cn.com.obrafen.ideat.utils.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BrandListActivity extends IndexedListActivity {

	private static final String TAG = "BrandListActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fetchRemoteData();
	}
	
	@Override
	public List<IndexedListItem> parseDataListFromJsonData(JSONObject jsonData) {
		List<IndexedListItem> ret = null;
		try {
			// The initial capacity is the sum of the counts in "brand_count"; the list itself
			// starts empty.
			ret = new ArrayList<IndexedListItem>(
					parseTotalBrands(jsonData.getJSONObject("brand_count")));
			List<IndexedListItem> otherBrands = new ArrayList<IndexedListItem>(
					ret.size() / 2);
			
			JSONObject jsonBrands = jsonData.getJSONObject("brand");
			Iterator<String> iter = jsonBrands.keys();
			while (iter.hasNext()) {
				String key = iter.next();
				
				JSONObject jsonBrandById = jsonBrands.getJSONObject(key);
				
				Iterator<String> subIter = jsonBrandById.keys();
				while (subIter.hasNext()) {
					String subKey = subIter.next();
					JSONObject jsonBrand = jsonBrandById.getJSONObject(subKey);
					
					IndexedListItem brandItem = parseBrand(jsonBrand);
					
					// Groups whose key starts with "other" are kept apart, so they stay after the
					// sorted brands.
					if (key.startsWith("other")) {
						otherBrands.add(brandItem);
					} else {
						ret.add(brandItem);
					}
				}				
			}
			
			// Collections.sort is stable, so brands sharing a first character keep their JSON
			// order.
			Collections.sort(ret, new Comparator<IndexedListItem>() {

				@Override
				public int compare(IndexedListItem lhs, IndexedListItem rhs) {
					return lhs.mIndexKey.compareTo(rhs.mIndexKey);
				}
				
			});
			
			ret.addAll(otherBrands);
			
		} catch (JSONException e) {
			Log.e(TAG, "error occurred while parsing json data. "
		            + e.getMessage());
		}
		
		// Returns null if "brand_count" fails to parse, or whatever was gathered so far if a later
		// step throws.
		return ret;
	}
	
	@Override
	public Map<String, Integer> buildIndexMap(List<IndexedListItem> dataList) {
		// Records the start index of each run of equal keys. For example, keys A, A, B give A→0
		// and B→2.
		Map<String, Integer> ret = new HashMap<String, Integer>(dataList != null ? dataList.size() : 0);
		if (dataList != null && dataList.size() > 0) {
			int count = dataList.size();
			String currentKey = "";
			for (int i = 0; i < count; i++) {
				IndexedListItem data = dataList.get(i);
				String key = data.mIndexKey;
				
				if (!key.equals(currentKey)) {
					currentKey = key;
					ret.put(key, i);
				}
			}
		}
				
		return ret;
	}
	
	@Override
	public void onIndexedItemClicked(IndexedListItem clickedItem) {
		// Items with a null, empty or INVALID_URL link do nothing when clicked.
		if (clickedItem.mLink == null || clickedItem.mLink.equals("") ||
				clickedItem.mLink.equals(Config.INVALID_URL)) {
			return;
		}
		
		Intent intent = new Intent(this, WebViewActivity.class);
		intent.putExtra("url", clickedItem.mLink);
		intent.putExtra("title", clickedItem.mTitle);
		startActivity(intent);
	}
	
	private int parseTotalBrands(JSONObject jsonBrandsCount) throws JSONException {
		int totalBrands = 0;
		Iterator<String> iter = jsonBrandsCount.keys();
		while (iter.hasNext()) {
			String key = iter.next();
			String count = jsonBrandsCount.getString(key);
			// The counts are strings and are summed as ints. For example, {"A":"3","B":"2"} gives
			// 5.
			totalBrands += Integer.parseInt(count);
		}
		
		return totalBrands;
	}
	
	private IndexedListItem parseBrand(JSONObject jsonBrand) throws JSONException {
		IndexedListItem item = new IndexedListItem();
		item.mTitle = jsonBrand.getString("brand_name");
		item.mLink = jsonBrand.getString("brand_url");
		
		// The first character of the brand name becomes the section key used for sorting and
		// indexing.
		item.mIndexKey = item.mTitle.substring(0, 1);
		
		return item;
	}
	
}
