/*
 * Loads a list of news items from a remote service, shows them in a ListView and opens a detail
 * screen on tap. onCreateView inflates the layout and creates the progress dialog. initView binds
 * the views, hides the reload view and calls getNews. getNews builds a JSON envelope with paging
 * parameters and a checksum, encrypts it with AES and posts it. The response handler decrypts the
 * body, parses its nested "jsonResponse" text, turns each element of "data" into a NewsItem and
 * gives the list to MyCustomAdapter. A failure shows a retry dialog that calls getNews again, as
 * does a click on button1.
 */
package com.galvevik.screen;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.galvevik.common.obj.NewsItem;
import com.galvevik.utils.MyDialogShow;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixlero.core.MyProgressDialog;
import com.ps.mpos.lib.core.control.EncodeDecode;
import com.ps.mpos.lib.core.control.MposRestClient;
import com.ps.mpos.lib.util.Utils;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import vn.mpos.pvcombank.R;

public class FragmentNews extends BaseFragment {
	// Salt appended to the service name when computing the request checksum
	private static final String CHECKSUM_SALT = "YOUR_CHECKSUM_SALT";
	// AES key for request and response payloads
	private static final String AES_KEY = "YOUR_AES_KEY_16B";

	MyProgressDialog mPgdl;
	String tag = "FragmentNews";
	/**
	 * Hidden in initView and again at the start of each request.
	 */
	protected View vReload;
	/**
	 * Gets a new adapter after every successful load.
	 */
	protected ListView lvContent;

	public static Fragment newInstance() {
		FragmentNews fragment = new FragmentNews();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	private View v;
	
	@Override	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.fragment_news, container, false);
		// Created before initView because getNews, called from initView, shows this dialog in
		// onStart.
		mPgdl = new MyProgressDialog(context);
		initView();
		return v;
	}

	private void initView() {
		ButterKnife.bind(this,v);
		vReload.setVisibility(View.GONE);
		getNews();
	}

	public void onClick(View view){
		switch (view.getId()) {
			case R.id.button1:
				getNews();
				break;
		}
	}

	private void getNews(){
		JSONObject js = new JSONObject();
		StringEntity se = null;
       try {
	          JSONObject jsonParams = new JSONObject();
	        	// Asks for page index 0 with a page size of 100, a contentLength of 100 and id 0.
	        	jsonParams.put("pageIndex", 0);
	        	jsonParams.put("pageSize", 100);
	        	jsonParams.put("contentLength", 100);
	        	jsonParams.put("id", 0);
							
				// The checksum is md5 of "MPOS_API" + CHECKSUM_SALT + the time in milliseconds,
				// and that same reading is sent as the requestTime string, so both come from one
				// clock value.
				long requestTime = System.currentTimeMillis();
				String checksum = Utils.md5("MPOS_API" + CHECKSUM_SALT + requestTime);
				js.put("serviceName", "MPOS_API");
				js.put("checksum", checksum);
				js.put("requestTime", requestTime + "");
				// jsonParams goes in as a string, not as a nested object, so the envelope holds
				// its text, e.g. "jsonParams":"{\"pageIndex\":0,...}".
				js.put("jsonParams", jsonParams.toString());
				
				Utils.LOGD("Data: ", js.toString());
				// The whole envelope is encrypted with AES_KEY, and the resulting text becomes the
				// request body.
				String encrypted = EncodeDecode.doAESEncrypt(js.toString(), AES_KEY);
				se = new StringEntity(encrypted);
			} catch (Exception e) {
				Utils.LOGE(tag, "Exception", e);
			}
       
		// AsyncHttpResponseHandler delivers callbacks on the looper of the thread that created it
		// (the UI thread here), so the callbacks can update views directly.
		MposRestClient.getInstance(context).post(context, "https://www.news-service.example/s/getallnews", se,
    			"application/json; charset=utf-8", new AsyncHttpResponseHandler() {
					
					// Runs on every attempt, including retries: it shows loading and hides the
					// reload view.
					@Override public void onStart() {
    					mPgdl.showLoading("");
    					super.onStart();
    					vReload.setVisibility(View.GONE);
    					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						// Loading is hidden before parsing, so it closes whether or not parsing
						// succeeds.
						mPgdl.hideLoading();
						try {
							// The body is decrypted with the same key, and its "jsonResponse"
							// field is itself JSON text that is parsed a second time.
							JSONObject objAll = new JSONObject(EncodeDecode.doAESDecrypt(new String(responseBody), AES_KEY));
							Utils.LOGD("Register: ", objAll.toString());
				    		ArrayList<NewsItem> results = new ArrayList<NewsItem>();
	                        JSONObject json = new JSONObject(objAll.getString("jsonResponse"));
	                        
	                        JSONArray newsArray = json.getJSONArray("data");

                            int len = newsArray.length();
                            for (int i=0;i<len;i++){ 
                            	JSONObject newsJson = newsArray.getJSONObject(i);
	                            // The numeric id is stored as text and parsed back on click; e.g.
	                            // 42 becomes "42", then 42 again.
	                            String id = newsJson.getInt("id") + "";
	                            String title = newsJson.getString("title");
	                            String date = newsJson.getString("modifiedDate_CLX");
	                            // thumbnail is optional; when it is missing the empty string skips
	                            // the prefixing below.
	                            String image = newsJson.has("thumbnail") ? newsJson.getString("thumbnail") : "";
	                            
	                            NewsItem item = new NewsItem(id, title, date, image);
	                            // A relative thumbnail path, one not starting with "http", gets
	                            // the news service's base address prepended; absolute URLs are
	                            // left unchanged.
	                            if (!TextUtils.isEmpty(item.getThumb()) && !item.getThumb().startsWith("http"))
	                            	item.setThumb("https://www.news-service.example" + item.getThumb());
		                        results.add(item);
		                        
                            }

							// A new adapter per load replaces the previous list in full.
							MyCustomAdapter adapter = new MyCustomAdapter(results);
							lvContent.setAdapter(adapter);
							lvContent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                				@Override
                				public void onItemClick( AdapterView<?> parent, View view, int position, long id) {
				                    Intent intent = new Intent(context, ActivityNewsDetail.class);
				                    // getItemAtPosition returns the adapter's NewsItem, whose text
				                    // id is parsed back to int for the detail screen.
				                    intent.putExtra("id", Integer.parseInt(((NewsItem) parent.getItemAtPosition(position)).getId()));
				                    startActivity(intent);
                				}
        					});
	                        
						} catch (Exception e) {
							// Any decryption or parsing error, such as a missing "data" or
							// "jsonResponse" key, ends here and shows the unavailable-service
							// dialog.
							Utils.LOGE("FragmentNews", "onSuccess: " + e.getMessage());
							MyDialogShow.showDialogErrorFinish(getString(R.string.SERVICE_CURRENTLY_NOT_AVAILABLE), context);
							}
					
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers,  byte[] responseBody, Throwable error) {
					// The retry button calls getNews again, which goes back through onStart and
					// shows loading.
					Utils.LOGE("Register ERROR: ", error.getMessage());
					mPgdl.hideLoading();
					MyDialogShow.showDialogRetry(getString(R.string.SERVICE_ERROR_REQUEST_TIMEOUT), context,
							new View.OnClickListener() {

								@Override public void onClick(View v) {
									getNews();
								}							
							});
					
				}
				
			});
	}
	/**
	 * Adapts the parsed NewsItem list to rows, reusing row views through ViewHolder tags.
	 */
	class MyCustomAdapter extends BaseAdapter{
		 
		/**
		 * The constructor replaces this empty default with the list it is given.
		 */
		private ArrayList<NewsItem> mData = new ArrayList<NewsItem>();
	    private LayoutInflater mInflater;

	    public MyCustomAdapter(ArrayList<NewsItem> results) {
	        mData = results;
	        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    }

	    @Override public int getCount() {return mData.size();}

	    @Override public NewsItem getItem(int position) {return mData.get(position);}

	    /**
	     * The position serves as the row id; clicks use the NewsItem's own id instead.
	     */
	    @Override public long getItemId(int position) {return position;}

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        ViewHolder holder = null;

	        // Only a newly inflated row runs findViewById; a recycled convertView already carries
	        // its ViewHolder as a tag.
	        if (convertView == null) {
	            holder = new ViewHolder();
	            convertView = mInflater.inflate(R.layout.item_list_news, null);
	            holder.title = convertView.findViewById(R.id.title);
	            holder.thumb = convertView.findViewById(R.id.thumb);
	            holder.date = convertView.findViewById(R.id.date_info);
	            convertView.setTag(holder);
	        } else {
	            holder = (ViewHolder)convertView.getTag();
	        }
	        // Title, date and thumbnail are set on every call, so a recycled row never shows the
	        // previous item's content.
	        holder.title.setText(mData.get(position).getTitle());
	        holder.date.setText(mData.get(position).getDate());
	        ImageLoader.getInstance().displayImage(mData.get(position).getThumb(), holder.thumb);
	        return convertView;
	    }

	    public class ViewHolder {
	        public ImageView thumb;
			public TextView title;
	        public TextView date;
	    }

	}
	
}
