/*
 * Shows a city list that is fetched only after a location attempt. On success, the coordinates are
 * appended to the remote API URL before fetching; on failure, the unchanged URL is fetched; if the
 * provider is disabled, a dialog offers the location settings. Parsing builds a located-city
 * header and entry, optional hot-city entries, and per-letter sections. City links are address_url
 * plus the city name. A stable sort on the index key then keeps every empty-key item, the headers
 * and hot cities, ahead of the lettered sections. Clicking a city with a usable link opens
 * ShopMapActivity.
 */
package cn.com.obrafen.ideat.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import cn.com.obrafen.ideat.R;
import cn.com.obrafen.ideat.datasource.IndexedListItem;
import cn.com.obrafen.ideat.utils.Config;
import cn.com.obrafen.ideat.utils.LocationService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CityListActivity extends IndexedListActivity {
	
	private static final String TAG = "CityListActivity";
	private LocationService mLocationService;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The listener is registered before the request, so its callbacks can reach this activity.
		mLocationService = new LocationService(this);
		
		mLocationService.registerLocationRequestListener(
				new LocationRequestListener());
		mLocationService.requestCurrentLocation();
	}
	
	@Override
	public List<IndexedListItem> parseDataListFromJsonData(JSONObject jsonData) {
		List<IndexedListItem> ret = null;
		try {
			// The capacity counts the keys of "hot_city" and "city" plus one, not individual
			// cities. It is only a sizing hint.
			ret = new ArrayList<IndexedListItem>(getItemCountFromJsonData(jsonData));
			
			String baseLink = jsonData.getString("address_url");
			// add 定位到的城市 section title
			IndexedListItem locatedCitySectionTitle = new IndexedListItem();
			locatedCitySectionTitle.mTitle = "定位到的城市";
			locatedCitySectionTitle.mLink = "";
			locatedCitySectionTitle.mIndexKey = "";
			ret.add(locatedCitySectionTitle);
			// add default located city if the current city's name is absent
			IndexedListItem locatedCity = new IndexedListItem();
			locatedCity.mIndexKey = "";
			boolean hasCurrentCity = jsonData.has("current_city");
			if (hasCurrentCity) {
				JSONObject jsonCurrentCity = jsonData.getJSONObject(
						"current_city");
				locatedCity.mTitle = jsonCurrentCity.getString(
						"name");
				locatedCity.mLink = jsonCurrentCity.getString(
						"url");
				// An empty URL is replaced by INVALID_URL, so clicking the located city does
				// nothing.
				if (locatedCity.mLink == null || locatedCity.mLink.equals("")) {
					locatedCity.mLink = Config.INVALID_URL;
				}
			} else {
				locatedCity.mTitle = getString(
						R.string.city_list_located_city_default_text_value);
				locatedCity.mLink = Config.INVALID_URL;
			}

			ret.add(locatedCity);
			
			if (jsonData.getBoolean("hasHotCity")) {
				// add 热门城市 section title
				JSONObject jsonHotCities = jsonData.getJSONObject("hot_city");
				IndexedListItem hotCityTitle = new IndexedListItem();
				hotCityTitle.mTitle = "热门城市";
				hotCityTitle.mLink = "";
				hotCityTitle.mIndexKey = "";
				ret.add(hotCityTitle);
				
				Iterator<String> iter = jsonHotCities.keys();
				while (iter.hasNext()) {
					String key = iter.next();

					JSONArray jsonHotCityItems = jsonHotCities.getJSONArray(key);
					int count = jsonHotCityItems.length();
					
					for (int i = 0; i < count; i++) {
						IndexedListItem cityItem = new IndexedListItem();
						cityItem.mTitle = jsonHotCityItems.getString(i);
						// Hot cities keep an empty index key, so they sort with the headers and
						// get no entry in the index map.
						cityItem.mLink = baseLink + cityItem.mTitle;
						cityItem.mIndexKey = "";
						ret.add(cityItem);
					}
				}
			}
			
			if (jsonData.getBoolean("hasCity")) {
				JSONObject jsonCities = jsonData.getJSONObject("city");
				
				Iterator<String> iter = jsonCities.keys();
				while (iter.hasNext()) {
					String key = iter.next();
					
					// add section title - the first char of each city name
					IndexedListItem firstCharOfCity = new IndexedListItem();
					firstCharOfCity.mTitle = key;
					firstCharOfCity.mLink = "";
					firstCharOfCity.mIndexKey = key;
					// The header shares its section's key and is added before its cities, so the
					// stable sort keeps it at the top of that section.
					ret.add(firstCharOfCity);
					
					JSONArray jsonCityItems = jsonCities.getJSONArray(key);
					int count = jsonCityItems.length();
					
					for (int i = 0; i < count; i++) {
						IndexedListItem cityItem = new IndexedListItem();
						cityItem.mTitle = jsonCityItems.getString(i);
						cityItem.mLink = baseLink + cityItem.mTitle;
						cityItem.mIndexKey = key;
						ret.add(cityItem);
					}
				}
			} 
			
			// The empty string sorts before any non-empty key, and the sort is stable. So the
			// located-city and hot-city blocks stay first in their built order, followed by the
			// letter sections in key order.
			Collections.sort(ret, new Comparator<IndexedListItem>() {

				@Override
				public int compare(IndexedListItem lhs, IndexedListItem rhs) {
					return lhs.mIndexKey.compareTo(rhs.mIndexKey);
				}
				
			});
			
		} catch (JSONException e) {
			Log.e(TAG, "error occurred while parsing the city list. " + e.getMessage());
		}
		
		return ret;
	}
	
	@Override
	public Map<String, Integer> buildIndexMap(List<IndexedListItem> itemList) {
		Map<String, Integer> ret = new HashMap<String, Integer>(itemList != null ? itemList.size() : 0);
		
		if (itemList != null && itemList.size() > 0) {
			int count = itemList.size();
			String currentKey = "";
			
			for (int i =0; i < count; i++) {
				IndexedListItem item = itemList.get(i);
				// Empty keys are skipped, so only lettered sections get jump positions. For
				// example, if "A" first appears at 7, the map holds A→7.
				if (item.mIndexKey != null && !item.mIndexKey.equals("") &&
						!item.mIndexKey.equals(currentKey)) {
					ret.put(item.mIndexKey, i);
					currentKey = item.mIndexKey;
				}
			}
		}
		
		return ret;
	}
	
	@Override
	public void onIndexedItemClicked(IndexedListItem clickedItem) {
		if (clickedItem.mLink == null || clickedItem.mLink.equals("") ||
				clickedItem.mLink.equals(Config.INVALID_URL)) {
			return;
		}
		
		Intent intent = new Intent(this, ShopMapActivity.class);
		intent.putExtra("url", clickedItem.mLink);
		startActivity(intent);
	}
	
	private int getItemCountFromJsonData(JSONObject jsonData) {
		int ret = 0;
		
		try {
			// If a key is missing, the exception stops counting early and the partial total is
			// returned.
			if (jsonData.getBoolean("hasHotCity")) {
				JSONObject jsonHotCities = jsonData.getJSONObject("hot_city");
				ret += jsonHotCities.length();
			}

			if (jsonData.getBoolean("hasCity")) {
				JSONObject jsonCities = jsonData.getJSONObject("city");
				ret += jsonCities.length();
			}
			
			// here 1 stands for the current city
			ret += 1;
			
		} catch (JSONException e) {
		}
		return ret;
	}
	
	private class LocationRequestListener implements LocationService.OnLocationRequestListener {

		@Override
		public void onLocationProviderDisabled(String provider) {
			// show a dialog to ask user to enable the location service
			showEnableLocationServiceDialog();
		}

		@Override
		public void onLocationRequestSucceeded(double[] coords, String cityName) {
			String remoteApiUrl = getRemoteAPIUrl();
			if (remoteApiUrl != null) {
				// coords[1] is sent as lng and coords[0] as lat. If there is no remote URL,
				// nothing is fetched.
				String newRemoteUrl = remoteApiUrl
						+ "&"
						+ "lng" + "="
						+ coords[1]
						+ "&"
						+ "lat" + "="
						+ coords[0];
				setRemoteAPIUrl(newRemoteUrl);
				fetchRemoteData();
			}
		}

		@Override
		public void onLocationRequestFailed() {
			// just fetch remote data normally to display the all city list
			fetchRemoteData();
		}

	}
	
	private void showEnableLocationServiceDialog() {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		
		dialogBuilder.setTitle(R.string.enable_location_dialog_title).
			setMessage(R.string.enable_location_dialog_message).
			setPositiveButton(R.string.enable_location_dialog_button_enable, 
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							// Opens the system location settings; nothing here requests the
							// location again afterwards.
							Intent enableLocationIntent = new Intent(Settings.
									ACTION_LOCATION_SOURCE_SETTINGS);
							startActivity(enableLocationIntent);
						}
				
			}).setNegativeButton(R.string.enable_location_dialog_button_cancel, 
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Cancelling the dialog also cancels the pending location request.
							mLocationService.cancelLocationRequest();
						}
				
			});
		
		AlertDialog enableLocationDialog = dialogBuilder.create();
		enableLocationDialog.show();
	}
	
}
