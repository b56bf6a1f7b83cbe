/*
 * Main screen with three WebFragment tabs, each tied to a page type and to its own network
 * request. Choosing a tab, or tapping the current one again, shows the progress layout and starts
 * that tab's request. Each response handler puts HTML_DATA into the fragment only if its tab is
 * still selected, then hides the progress layout. The RightApplication top flag is set in onCreate
 * and cleared in onDestroy, which SplashActivity reads on launch. The KEY_EXE_ACTION extra chooses
 * the first tab.
 */
package jp.co.velmenia.app.rightpj;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.fragment.app.FragmentTabHost;

import java.util.Map;

import jp.co.velmenia.app.rightpj.db.DBAdapter;
import jp.co.velmenia.app.rightpj.dialog.ConfirmationDialogFragment;
import jp.co.velmenia.app.rightpj.dialog.ErrorDialogFragment;
import jp.co.velmenia.app.rightpj.net.custom.VolleyBaseActivity;
import jp.co.velmenia.app.rightpj.net.volley.item.HttpConnectItem;
import jp.co.velmenia.app.rightpj.util.RightApplication;

@SuppressWarnings("deprecation")
public class TopActivity extends VolleyBaseActivity implements
		ConfirmationDialogFragment.OnConfirmDialogButtonClickListener, ErrorDialogFragment.OnErrorDialogButtonClickListener,
		TabHost.OnTabChangeListener {

	private FragmentTabHost mTabHost;

	public static final int DIALOG_CONFIRM_DELETE_MESSAGE 	= 0;
	public static final int DIALOG_CONFIRM_NEW_MESSAGE_1	= 1;
	public static final int DIALOG_CONFIRM_NEW_MESSAGE_2	= 2;
	public static final int DIALOG_VERSION_UPDATE			= 3;

	private TextView[] mTabChildViewArr;
    /**
     * Indexed by tab position and paired with the focused set below; each holds three ids, so
     * updateTabDisplay needs tab_name_arr to have at most three names.
     */
    final int[]         ICON_IMG_ID_ARRAY   = { R.drawable.top_tab_1_ic,
                                                R.drawable.top_tab_2_ic,
                                                R.drawable.top_tab_3_ic };

    final int[]         ICON_IMG_ID_ARRAY_F = { R.drawable.top_tab_1_ic_f,
                                                R.drawable.top_tab_2_ic_f,
                                                R.drawable.top_tab_3_ic_f };

    /**
     * Made visible before each request and hidden by every response handler and by onError.
     */
    public LinearLayout        mProgressLayout;

	TabWidget mTabWidget;
	DBAdapter dbAdapter;

    @Override
	protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_top);

		((RightApplication)this.getApplication()).setTopFlag(true);

		mProgressLayout = findViewById(R.id.progress_layout);

		dbAdapter = new DBAdapter( this );

		ActionBar actionBar = getActionBar();
		actionBar.hide();

		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_HOME);

		// タブの起動
		mTabHost = findViewById(android.R.id.tabhost);
		// R.id.content becomes the container for the tab fragments; setup must run before addTab.
		mTabHost.setup(this.getApplicationContext(), this.getSupportFragmentManager(), R.id.content);
		mTabWidget = findViewById(android.R.id.tabs);

		LayoutInflater inflater = this.getLayoutInflater();
		String[] tabNameArr = this.getResources().getStringArray(R.array.tab_name_arr);

		final int len = tabNameArr.length;
		mTabChildViewArr = new TextView[len];

		for (int i = 0; i < len; i++) {
			TextView tabView = (TextView) inflater.inflate(R.layout.tab_content, null);
			tabView.setText(tabNameArr[i]);
			mTabChildViewArr[i] = tabView;

			Bundle args = new Bundle();
			// Indices above 2 get no page type in their arguments.
			if(i == 0){
				args.putInt(WebFragment.KEY_PAGE_TYPE, WebFragment.PAGE_TYPE_MSGW);
			} else if(i == 1){
				args.putInt(WebFragment.KEY_PAGE_TYPE, WebFragment.PAGE_TYPE_COUPON);
            } else if(i == 2){
                args.putInt(WebFragment.KEY_PAGE_TYPE, WebFragment.PAGE_TYPE_CUST);
			}

			// TabHost reports no change when the current tab is tapped, so ACTION_UP on the
			// selected tab's view reloads it here and consumes the event; taps on other tabs
			// return false and switch through onTabChanged.
			tabView.setOnTouchListener(new View.OnTouchListener(){
				@Override
				public boolean onTouch(View v, MotionEvent e) {
					boolean rtn = false;
					if((MotionEvent.ACTION_UP == e.getAction())){
						if(v.equals(mTabHost.getCurrentTabView())){
							tabSelect(mTabHost.getCurrentTab());
							rtn = true;
						}
					}
					return rtn;
				}
			});

			// The index as text is the tag; onTabChanged parses it back, and the response handlers
			// compare it with "0", "1" and "2" to find the fragment.
			String tag = String.valueOf(i);
			TabHost.TabSpec spec = mTabHost.newTabSpec(tag).setIndicator(tabView);
			mTabHost.addTab(spec, WebFragment.class, args);
		}

		// Registered after every addTab, so the selection TabHost makes while tabs are added does
		// not start a request.
		mTabHost.setOnTabChangedListener(this);
		updateTabDisplay(mTabHost.getCurrentTab());

        mProgressLayout.setVisibility(View.GONE);

        String key = getIntent().getStringExtra("KEY_EXE_ACTION");
		// Example: "coupon" gives tab 1, and switching from tab 0 fires onTabChanged to load it;
		// tab 0 is already current, so it needs the explicit tabSelect; an unknown key falls back
		// to tab 0.
		if(key != null){
			int tab = 0;
			if(key.equals("msg")){
				tab = 0;
			} else if(key.equals("coupon")){
				tab = 1;
			} else if(key.equals("cust")){
                tab = 2;
            }
			mTabHost.setCurrentTab(tab);
			if(tab == 0){
				tabSelect(tab);
			}
		} else {
			mTabHost.setCurrentTab(0);
			tabSelect(0);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		((RightApplication)this.getApplication()).setTopFlag(false);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The home button asks the current tab's fragment, found by its tag, to go back, and
			// the item still passes to super.
			WebFragment f = (WebFragment)getSupportFragmentManager().findFragmentByTag(mTabHost.getCurrentTabTag());
			f.back();
			break;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onConfirmPositiveClick(int id) {

	}

	@Override
	public void onConfirmNegativeClick(int id) {

	}

	@Override
	public void onErrorPositiveClick(int id) {

	}

	@Override
	public void onTabChanged(String tag) {
		int curTab = Integer.parseInt(tag);
		WindowManager.LayoutParams params = getWindow().getAttributes();
		// Each tab switch returns the window's screen brightness to the system default.
		params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
		getWindow().setAttributes(params);

		tabSelect(curTab);
	}

	/**
	 * An index outside 0–2 starts no request but still refreshes the tab display.
	 */
	private void tabSelect(int index) {
		if (index == 0) {
            mProgressLayout.setVisibility(View.VISIBLE);
            startConnectionMSGW();
        } else if(index == 1) {
        	mProgressLayout.setVisibility(View.VISIBLE);
			startConnectionCOUPON();
        } else if(index == 2) {
            mProgressLayout.setVisibility(View.VISIBLE);
            startConnectionCUST();
        }
		updateTabDisplay(index);
	}

	public void updateTabDisplay(int index) {
		final int len = mTabChildViewArr.length;
		// -1 stands for the currently selected tab.
		if (index == -1) {
			index = mTabHost.getCurrentTab();
		}

		for (int i = 0; i < len; i += 1) {
			int colorResId;
			int iconResId;
			if (index == i) {
				colorResId = R.color.tab_text_focus;
				iconResId = ICON_IMG_ID_ARRAY_F[i];
			} else {
				colorResId = R.color.tab_text;
				iconResId = ICON_IMG_ID_ARRAY[i];
			}

			TextView child = mTabChildViewArr[i];
			child.setCompoundDrawablesWithIntrinsicBounds(0, iconResId, 0, 0);
			child.setTextColor(getResources().getColor(colorResId));
		}
	}

    @Override
	public void onRes_MSGW(HttpConnectItem item, Map<String, String> result) {
		super.onRes_MSGW(item, result);

		// A reply can arrive after the user has switched tabs; the HTML is then dropped, yet the
		// progress layout is hidden either way.
		if (mTabHost.getCurrentTabTag().equals("0")) {
			((WebFragment) getSupportFragmentManager().findFragmentByTag(mTabHost.getCurrentTabTag())).setHTML(result.get("HTML_DATA"));
		}
		mProgressLayout.setVisibility(View.GONE);
	}

	@Override
	public void onRes_COUPON(HttpConnectItem item, Map<String, String> result) {
    	super.onRes_COUPON(item, result);
        if(mTabHost.getCurrentTabTag().equals("1")) {
        	((WebFragment) getSupportFragmentManager().findFragmentByTag(mTabHost.getCurrentTabTag())).setHTML(result.get("HTML_DATA"));
		}
		mProgressLayout.setVisibility(View.GONE);

	}

    @Override
    public void onRes_CUST(HttpConnectItem item, Map<String, String> result) {
        super.onRes_CUST(item, result);
        if (mTabHost.getCurrentTabTag().equals("2")) {
            ((WebFragment) getSupportFragmentManager().findFragmentByTag(mTabHost.getCurrentTabTag())).setHTML(result.get("HTML_DATA"));
        }
        mProgressLayout.setVisibility(View.GONE);
    }

    @Override
	public void onError(HttpConnectItem item) {
		super.onError(item);

		mProgressLayout.setVisibility(View.GONE);
	}
}
