package cn.com.obrafen.ideat.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.obrafen.ideat.Application;
import cn.com.obrafen.ideat.R;
import cn.com.obrafen.ideat.datasource.IndexedListItem;
import cn.com.obrafen.ideat.utils.Config;
import cn.com.obrafen.ideat.utils.ConnectionUtils;
import cn.com.obrafen.ideat.view.ImageLoadingIndicator;
import cn.com.obrafen.ideat.view.IndexedListAdapter;
import cn.com.obrafen.ideat.view.VerticalAlphabetIndexerView;

import com.flurry.android.FlurryAgent;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/*
 * IndexedListActivity
 * 
 * 此类定义了所有带有字母索引的列表页面的逻辑。
 */
public abstract class IndexedListActivity extends Activity {
	/**
	 * TAG
	 */
	private static final String TAG = "IndexedListActivity";
	
	/**
	 * View
	 */
	private ListView mListView;
	private VerticalAlphabetIndexerView mIndexer;
	private IndexedListAdapter mAdapter;
	private ImageLoadingIndicator mLoadingIndicatorView;
	
	/**
	 * State variables
	 */
	private boolean mIsScrolledByIndexer;
	
	/**
	 * Data variables
	 */
	private String mRemoteAPIUrl;	
	private List<IndexedListItem> mDataList;
	private Map<String, Integer> mIndexMap;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_indexed_list);
		
		//Get data passed in
		if (getIntent() != null && getIntent().getExtras() != null) {
			
			// Starts false so that the first scroll callback updates the indexer highlight.
			mIsScrolledByIndexer = false;
			
			//页面标题
			String title = getIntent().getExtras().getString("title");
			TextView titleView = (TextView) findViewById(R.id.indexed_list_view_title);
			titleView.setText(title);
			
			/**
			 * 服务器返回json的API
			 */
			this.mRemoteAPIUrl = getIntent().getExtras().getString("url");
			//如果url以'/'开始，说明不是完整的url，这是app内链接，此时需要添加BASE_URL作为前缀
			if (mRemoteAPIUrl.startsWith("/")) {
				// A leading '/' marks an in-app path, so "/list" becomes Config.BASE_URL +
				// "/list". Absolute URLs are kept unchanged.
				mRemoteAPIUrl = Config.BASE_URL + mRemoteAPIUrl;
			}
			
			//设置页面背景的模糊效果
			if(getIntent().getExtras().getBoolean("hasBackground")){
				byte[] imageByteArray = getIntent().getByteArrayExtra("background_byte_array");
				// If the bytes cannot be decoded, decodeByteArray gives null and the layout's own
				// background stays.
				Bitmap backgroundBitmap = BitmapFactory.decodeByteArray(imageByteArray, 0, imageByteArray.length);
				if (backgroundBitmap != null) {
					Drawable backgroundDrawable = new BitmapDrawable(getResources(), backgroundBitmap);					
					findViewById(R.id.indexed_list_container_frame).setBackgroundDrawable(backgroundDrawable);
				} 
			}
			
			//ProgressBar
			mLoadingIndicatorView = (ImageLoadingIndicator) findViewById(R.id.loading_indicator);
			
		} else {
			//参数不正确时，必须finish这个页面
			finish();
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Paired with onEndSession in onStop.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPause so analytics and the Application see each resume and pause.
		MobclickAgent.onResume(this);
		((Application) this.getApplication()).activityResumed();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		((Application) this.getApplication()).activityPaused();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	@Override
	public void onBackPressed() {
		finish();
		// The pop transition runs after finish() and only on Jelly Bean and above. Older devices
		// keep the default exit animation.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			overridePendingTransition (R.anim.pop_in, R.anim.pop);
		}
	}
	
	/**
	 * fetchRemoteData
	 * 
	 * 从远程服务器获取数据
	 */	
	public void fetchRemoteData(){
		//Fetch list order data from remote server (using asynctask)
		FetchRemoteDataTask task = new FetchRemoteDataTask();
		// Each call starts a new task. A successful result replaces the data, the index map and
		// the adapter.
		task.execute();	
	}
	
	/**
	 * getRemoteAPIUrl
	 * 
	 * 获取远程API地址
	 */
	public String getRemoteAPIUrl(){
		return mRemoteAPIUrl;
	}
	
	/**
	 * setRemoteAPIUrl
	 * 
	 * 设置远程API地址（设置后并不自动触发lazy loading，如果想重新获取数据，请调用fetchRemoteData方法）
	 * @param url - 新的远程API地址
	 */
	public void setRemoteAPIUrl(String url){
		//If empty string, then do nothing
		if (url == null || url.equals("")) {
			// Null or empty input keeps the previous URL. A later fetchRemoteData still uses the
			// old address.
			return;
		}
		
		//If not empty string, and not the same url, update value
		if (!url.equals(this.mRemoteAPIUrl)) {
			this.mRemoteAPIUrl = url;
		}
	}
	
	/**
	 * parseJsonResult
	 * 
	 * 解析返回的json数据
	 * @param jsonResult - 服务端返回的json数据
	 */
	private void parseJsonResult(JSONObject jsonResult){
		//parse list data
		mDataList = this.parseDataListFromJsonData(jsonResult);
		
		//in case there is no data for list adapter
		if (mDataList == null) {
			// An empty list keeps the adapter and buildIndexMap off null. The list view then shows
			// its "no data" empty view.
			mDataList = new ArrayList<IndexedListItem>();
		}
		
		//Create a index map (a map of string-integer pair, a list can be pass to VertialAphbetView, and can also used when jump)
		mIndexMap = this.buildIndexMap(mDataList);
	}
	
	/**
	 * parseDataListFromJsonData
	 * 
	 * 子类实现此方法，反序列化服务器返回的数据，转换成mDataList
	 * 
	 * @param jsonData - 服务器返回的json数据
	 * @return List<IndexedListItem> - 解析出来的数据列表
	 */
	public abstract List<IndexedListItem> parseDataListFromJsonData(JSONObject jsonData);
	
	/**
	 * buildIndexMap
	 * 
	 * 子类实现此方法，构建一个索引，用于索引列表到页面相应位置的跳转
	 * @param dataList - 通过parseDataListFromJsonData方法获得的数据列表
	 * @return Map<String, Integer> - key为列表分组的索引（由于是英文字符，所以字符串），value为数据列表中对应索引的位置
	 */
	public abstract Map<String, Integer> buildIndexMap(List<IndexedListItem> dataList);
	
	/**
	 * initListAdapter
	 * 
	 * 初始化列表的Adapter
	 */
	private void initListAdapter(){
		// Built only after a successful fetch, so mDataList is already filled by parseJsonResult.
		mAdapter = new IndexedListAdapter(this.mDataList, this);
		mAdapter.setOnIndexedItemClickListener(this.mIndexedItemClickListener);
	}
	
	/**
	 * initListView
	 * 
	 * 初始化列表ListView
	 */
	private void initListView(){
		//setup listview
		mListView = (ListView) findViewById(R.id.indexed_list_view);
		mListView.setAdapter(mAdapter);
		// Setting the listener fires onScroll at once, before mIndexer is assigned below. The null
		// check in onScroll covers that first call.
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (mAdapter.getCount() > 0 && mIndexer != null) {
					// setSelection from the indexer triggers onScroll. Only that one callback is
					// skipped, so the letter the user tapped stays highlighted.
					if (mIsScrolledByIndexer) {
						mIsScrolledByIndexer = false;
					} else {
						// Only the first character of the first visible item's key drives the
						// highlight. Items with null or empty keys leave it unchanged.
						IndexedListItem itemData = (IndexedListItem) mAdapter.getItem(firstVisibleItem);
						if (itemData != null && itemData.mIndexKey != null && !itemData.mIndexKey.equals("")) {
							mIndexer.setHighlightIndexViewByIndex(itemData.mIndexKey.charAt(0));
						} 
					}
				}
			}
		});
		
		TextView noDataView = new TextView(this);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		noDataView.setLayoutParams(lp);
		noDataView.setText(R.string.no_data);
		mListView.setEmptyView(noDataView);
		
		//setup indexer
		mIndexer = (VerticalAlphabetIndexerView) findViewById(R.id.indexed_list_view_indexer);
		// The indexer receives the letters in the map's own iteration order.
		mIndexer.initWithDataList(new ArrayList<String>(mIndexMap.keySet()));
		mIndexer.setIndexStateListener(mIndexChangedListener);
	}
	
	//点击索引跳转到列表对应位置的监听
	private VerticalAlphabetIndexerView.IndexStateListener mIndexChangedListener = new VerticalAlphabetIndexerView.IndexStateListener() {
			
		@Override
		public void onIndexChanged(char newAlphaIndex) {
			
			// Keys are single-character strings. Letters with no entry in the map do nothing, and
			// the flag stays unset.
			Integer jumpPos = mIndexMap.get(String.valueOf(newAlphaIndex));
			if (jumpPos != null) {
				mIsScrolledByIndexer = true;
				mListView.setSelection(jumpPos);
			}
		}
	};
	
	//在列表项上点击的事件监听
	private IndexedListAdapter.OnIndexedItemClickListener mIndexedItemClickListener = new IndexedListAdapter.OnIndexedItemClickListener() {
		
		@Override
		public void onItemClicked(IndexedListItem itemData) {
			onIndexedItemClicked(itemData);	
		}
	};
	
	/**
	 * onIndexedItemClicked
	 * 
	 * 当列表项被点击时，子类实现此方法以处理点击事件
	 * @param itemData - 被点击的列表项对应的数据
	 */
	public abstract void onIndexedItemClicked(IndexedListItem itemData);
	
	/**
	*onUserLeaveHint
	* <p>
	* 监听Home键
	 */
	 @Override
	 public void onUserLeaveHint() {
		((Application) this.getApplication()).onUserLeaveHint();		
	}

	/**
	 * 
	 * FetchRemoteDataTask
	 * 
	 * AsyncTask用于从远端获取数据。
	 */
	private class FetchRemoteDataTask extends AsyncTask<Void, Void, Boolean> {
		
		private JSONObject mJsonResult;
		
		@Override
		protected void onPreExecute() {
			
			//Show Loading indicator
			if (mLoadingIndicatorView != null) {
				mLoadingIndicatorView.startIndicating();
			}			
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			
			boolean ret = false;
			
			// Runs on the worker thread. A null result counts as a failed fetch.
			mJsonResult = ConnectionUtils.fetchJsonObjectByRequestingUrl(mRemoteAPIUrl);
			
			//如果成功获取json数据，则返回true
			if (mJsonResult != null) {
				// Parsing runs in onPostExecute, on the UI thread, so the list and index map that
				// the shown list reads are replaced together with its adapter.
				ret = true;
			}
			
			return ret;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			//Hide Loading indicator
			mLoadingIndicatorView.stopIndicating();
			
			if (!result) {
				Toast.makeText(IndexedListActivity.this, R.string.indexed_list_activity_fetch_data_error_msg, Toast.LENGTH_SHORT).show();				
			} else {
				// The adapter must exist first, because initListView attaches mAdapter and reads
				// mIndexMap.
				parseJsonResult(mJsonResult);
				initListAdapter();
				initListView();				
			}
		}
	}
}
