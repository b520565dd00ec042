/*
 * Runs a two-step booking form inside a RelativeLayout. Step 1 picks the store, date, party size
 * and contact details, and step 2 picks a time slot and confirms the booking. Each server request
 * is queued on ConnectionService as an event. Its reply comes back to mHandler, which parses the
 * XML and fills the fields that the click handlers read later: the store lists, cid, the top
 * image, the message text and the morning and afternoon slot lists. When Utility.isBooking1Login()
 * is true, the form stays masked until a Baidu login succeeds and the user's profile has been
 * fetched and reported. The store reply has to arrive before book_send is useful, because only the
 * store spinner callback it triggers sets the bsid used by the slot and booking requests.
 */
package cn.ixdator.com.c88.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import cn.ixdator.com.c88.R;
import cn.ixdator.com.c88.connection.ConnectionService;
import cn.ixdator.com.c88.connection.event.AddBookingEvent;
import cn.ixdator.com.c88.connection.event.EventHandler;
import cn.ixdator.com.c88.connection.event.GetBookingInfoEvent;
import cn.ixdator.com.c88.connection.event.GetBookingStoreEvent;
import cn.ixdator.com.c88.connection.event.GetBookingTimeEvent;
import cn.ixdator.com.c88.connection.event.GetBookingTopEvent;
import cn.ixdator.com.c88.connection.event.UpdateFBInfoEvent;
import cn.ixdator.com.c88.object.BookingStoreObject;
import cn.ixdator.com.c88.object.BookingTimeObject;
import cn.ixdator.com.c88.pic.ImageLoader;
import cn.ixdator.com.c88.pic.LoadCallback;
import cn.ixdator.com.c88.pic.PicImageView;
import cn.ixdator.com.c88.tool.Utility;

import com.baidu.api.AsyncBaiduRunner;
import com.baidu.api.Baidu;
import com.baidu.api.BaiduDialog;
import com.baidu.api.BaiduDialogError;
import com.baidu.api.BaiduException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class Type1BaiduBookingView extends RelativeLayout implements View.OnClickListener{
	/**
	 * Baidu REST endpoint for the logged-in user's profile. It is POSTed in syncWithBaidu after
	 * authorization completes.
	 */
	private final String url = "https://openapi.baidu.com/rest/2.0/passport/users/getInfo";
	/**
	 * Endpoint POSTed by the logout button. The screen returns to the logged-out state only when
	 * this request completes.
	 */
	private final String logoutUrl = "https://openapi.baidu.com/rest/2.0/passport/auth/expireSession";
	private RelativeLayout mTitleLayout, mSinaLayout, mMaskLayout, mStep1Layout, mStep2Layout, mMaskLayout1, mBookLayout;
	private TextView mTitle,mAddress, mUserName,  mDaTextView, mSelectTimeView, mUnableBook;
	private PicImageView mUserIcon, mTopPic;
	private Button mLogin, mLogout, mNextBtn, mDataBtn, mDateBtn;
	private Button mBack, mShare, mSend, mPre;
	private Spinner mStore, mYear, mMonth, mDay, mPeople;
	private GridView mTime1, mTime2;
	private EditText mEditName, mEditTel, mEditEmail, mEditMemo;
	private ProgressDialog bookDialog;
	/**
	 * isName and isTel are reset on each book_send press. Both must be true to move on to step 2.
	 */
	private boolean isMail = false;
	private boolean isTel = false;
	private boolean isName = false;
	/**
	 * mail, name and memo are captured at book_send and sent later by AddBookingEvent. mail stays
	 * empty unless Linkify found an email address in the field.
	 */
	private String mail = "";
	private String name = "";
	private String memo= "";
	/**
	 * Baidu API key taken from Utility and passed to the Baidu client in init.
	 */
	private String clientId ="";
    private Baidu baidu = null;
    /**
     * Both flags are passed as they stand to baidu.authorize in syncWithBaidu.
     */
    private boolean isForceLogin = false;
    private boolean isConfirmLogin = true;
	/**
	 * Child 0 shows the two time grids. Child 1 shows the text explaining that no booking is
	 * possible.
	 */
	private ViewFlipper mTimeFlipper;
	/**
	 * Time text of the chosen slot, later parsed as HH:mm in finish_send. Empty means no slot is
	 * chosen, and finish_send refuses to continue.
	 */
	private String mSelectTime = "";
	/**
	 * The same time with the morning or afternoon label in front, shown in mSelectTimeView.
	 */
	private String mSelectShowTime = "";
	/**
	 * The yyyy/MM/dd date whose slots were last requested. An empty value forces a new request.
	 */
	private String tmpDate = "";
    private ArrayAdapter<String> yearAdapter, monthAdapter, dayAdapter, mStoreAdapter, mPeopleAdapter;
	private List<String> yearList = new ArrayList<String>();
	private List<String> monthList = new ArrayList<String>();
	private List<String> dayList = new ArrayList<String>();
	private List<String> peopleList = new ArrayList<String>();
	/**
	 * Filled by the spinner listeners, which Android also calls for each spinner's initial
	 * selection.
	 */
	private String mSelectYear = "", mSelectMonth= "", mSelectDay = "";
	/**
	 * Parallel lists: mStoreNameList backs the store spinner, and mStoreAddList holds the full
	 * object at the same index.
	 */
	private List<String> mStoreNameList = new ArrayList<String>();
	private List<BookingStoreObject> mStoreAddList = new ArrayList<BookingStoreObject>();
	/**
	 * Slots split by hour: mTimeList1 holds hours before 12 and mTimeList2 holds the rest. Each
	 * adapter keeps a reference to its list.
	 */
	private List<BookingTimeObject> mTimeList1 = new ArrayList<BookingTimeObject>();
	private List<BookingTimeObject> mTimeList2 = new ArrayList<BookingTimeObject>();
	private MyTimeAdapter mTimeAdapter1, mTimeAdapter2;
	/**
	 * mIcon is the top picture from GetBookingTopEvent, bsid is the selected store's id, and
	 * mBookingPeople is the chosen party size as text.
	 */
	private String mIcon, bsid, mBookingPeople;
	private String mStoreName;
	/**
	 * Booking time in whole seconds since the epoch, as a decimal string.
	 */
	private String mBookingTime = "";
	private long mTimeStamp;
	/**
	 * cus_message text from GetBookingInfoEvent, shown in the dialog opened by the share button.
	 */
	private String mMessage;
	/**
	 * Overwritten with each store's cid while the store reply is parsed, so the last store listed
	 * wins.
	 */
	private String cid;
	/**
	 * aid, moid and apid are passed unchanged into every server event.
	 */
	private String aid;
	private String moid;
	private String apid;
	Context _context;

	
	/**
	 * Works only after init has inflated the layout, which both constructors do.
	 */
	public void setTitle(String title){
		mTitle.setText(title);
	}
	
	public Type1BaiduBookingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		_context = context;
		aid = aid;
		moid = moid;
		apid = apid;
		cid = cid;
		init(_context);
	}

	/**
	 * The ids are stored before init runs, because init queues GetBookingStoreEvent with aid, moid
	 * and apid.
	 */
	public Type1BaiduBookingView(Context context, String aid, String moid,
			String apid, String cid) {
		super(context);
		_context = context;
		this.aid = aid;
		this.moid = moid;
		this.apid = apid; 
		this.cid = cid;
		init(_context);
	}

	@SuppressWarnings("deprecation")
	private void init(Context context) {
		_context = context;
		clientId=Utility.getBaiduAPIKey();
		LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		// Inflates the form straight into this layout, so the findViewById calls below search this
		// view's own children.
		inflater.inflate(R.layout.view_type1_baidu_booking, this, true);
		// The background image loads asynchronously. It replaces the layout's background only on
		// LOAD_SUCCESS, so on any other status the inflated background stays.
		if(Utility.getAPPLayoutData().inside!=null){
			ImageLoader.getPicBitmap(_context, Utility.getAPPLayoutData().inside, new LoadCallback(){
				@Override
				public void result(int status, String id, Object object) {					
					if(status==LOAD_SUCCESS){
						Drawable drawable=new BitmapDrawable(getResources(), (Bitmap) object);
						setBackgroundDrawable(drawable);
					}
				}
				
			});
		}		
		mTitleLayout = (RelativeLayout) findViewById(R.id.title_layout);
		mStep1Layout = (RelativeLayout) findViewById(R.id.step1_layout);
		mStep2Layout = (RelativeLayout) findViewById(R.id.booking_time_layout); 
		mMaskLayout = (RelativeLayout) findViewById(R.id.unlogin_mask);
		mSinaLayout = (RelativeLayout) findViewById(R.id.sina_layout);
		mMaskLayout1 = (RelativeLayout) findViewById(R.id.mask);
		mTitle = (TextView) findViewById(R.id.module_2_title_name);
		mUnableBook = (TextView) findViewById(R.id.unable_book); 
		mBack  = (Button) findViewById(R.id.btn_back);
		mShare = (Button) findViewById(R.id.btn_share); 
		mNextBtn = (Button) findViewById(R.id.book_send);
		mSend = (Button) findViewById(R.id.finish_send);
		mPre = (Button) findViewById(R.id.finish_pre);
		mLogin = (Button) findViewById(R.id.sina_login);
		mLogout = (Button) findViewById(R.id.sina_logout);
		mUserIcon = (PicImageView) findViewById(R.id.sina_pic);
		mUserName = (TextView) findViewById(R.id.sina_name);
		mTopPic = (PicImageView) findViewById(R.id.booking_pic);
		mStore = (Spinner) findViewById(R.id.select_store);
		mYear = (Spinner) findViewById(R.id.select_year);
		mMonth = (Spinner) findViewById(R.id.select_month);
		mDay = (Spinner) findViewById(R.id.select_day);  
		mPeople = (Spinner) findViewById(R.id.select_people);
		mBookLayout = (RelativeLayout) findViewById(R.id.booking_data_tab_layout);
		mAddress = (TextView) findViewById(R.id.store_add);
		mTimeFlipper = (ViewFlipper) findViewById(R.id.time_flipper);
		mDataBtn = (Button) findViewById(R.id.booking_data_tab);
		mDateBtn = (Button) findViewById(R.id.booking_time_tab);
		mTime1 = (GridView) findViewById(R.id.booking_time_1);
		mTime2 = (GridView) findViewById(R.id.booking_time_2);
		mDaTextView = (TextView) findViewById(R.id.booking_select_date);
		mSelectTimeView = (TextView) findViewById(R.id.booking_select_time);
		mEditName  = (EditText) findViewById(R.id.name_edit);
		mEditTel   = (EditText) findViewById(R.id.tel_edit); 
		mEditEmail = (EditText) findViewById(R.id.email_edit);
		mEditMemo = (EditText) findViewById(R.id.message_edit);
		
		// Created but never shown here, so the isShowing check in the AddBookingEvent branch has
		// an object even if no booking was confirmed.
		bookDialog = new ProgressDialog(_context);
		// The adapter wraps mStoreNameList itself, so the store reply only appends to that list
		// and then calls notifyDataSetChanged.
		mStoreAdapter = new ArrayAdapter<String>(_context, android.R.layout.simple_spinner_item, mStoreNameList);
		mStoreAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mStore.setAdapter(mStoreAdapter);
		
		mStep1Layout.setVisibility(View.VISIBLE);
		mStep2Layout.setVisibility(View.GONE);
		
		// The tab buttons mirror the current step: the data tab is disabled while step 1 is shown
		// and enabled in step 2.
		mDataBtn.setEnabled(false);
		// Starts in the logged-out state: the login button and mask are shown, and the user info
		// and form are hidden.
		mLogout.setVisibility(View.GONE);
		mUserIcon.setVisibility(View.GONE);
		mUserName.setVisibility(View.GONE);
		mLogin.setVisibility(View.VISIBLE); 
		mMaskLayout.setVisibility(View.VISIBLE);
		mBookLayout.setVisibility(View.GONE);
		DisplayMetrics dm = new DisplayMetrics();
		((Activity) _context).getWindowManager().getDefaultDisplay().getMetrics(dm);
		float scale = _context.getResources().getDisplayMetrics().density;
		int dpInt = (int) (53 * scale + 0.5f);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// Puts the mask below the top picture (width/32*15) plus a 53dp title bar. With width 720
		// and density 2: 720/32 = 22 in integer division, times 15 is 330, plus 106, giving a
		// margin of 436 px.
		params.topMargin = dm.widthPixels/32*15+dpInt;
		mMaskLayout1.setLayoutParams(params);
		LayoutParams params2 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params2.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		mSinaLayout.setLayoutParams(params2);
		
		// The client is created with the key before the login check, because isSessionValid and
		// syncWithBaidu both use it.
		baidu = new Baidu(clientId, _context);
		if(Utility.isBooking1Login()){
			mSinaLayout.setVisibility(View.VISIBLE);
			mMaskLayout.setVisibility(View.VISIBLE);
			// An existing session still goes through syncWithBaidu, which calls authorize and then
			// fetches the profile to fill the user row.
			if (baidu.isSessionValid()){
				syncWithBaidu();
			}
		}
		else{
			// With no login needed, the login row and mask are hidden and the form is shown at
			// once.
			mSinaLayout.setVisibility(View.GONE);
			mMaskLayout.setVisibility(View.GONE);
			mLogin.setVisibility(View.GONE);
			mBookLayout.setVisibility(View.VISIBLE);
		}
		
		mLogout.setOnClickListener(this);
		mLogin.setOnClickListener(this);		
		
		long time = System.currentTimeMillis();
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		// Lists the current year and the next ten, 11 entries. The year spinner keeps index 0, so
		// it starts at the current year.
		for(int i=cal.get(Calendar.YEAR); i<=cal.get(Calendar.YEAR)+10; i++){
			yearList.add(String.valueOf(i));
		}
		yearAdapter = new ArrayAdapter<String>(_context, android.R.layout.simple_spinner_item, yearList);
		yearAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mYear.setAdapter(yearAdapter);
		mYear.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				mSelectYear = yearList.get(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		// Months are written as "01" to "12". Calendar.MONTH counts from 0, so March gives index
		// 2, which is "03".
		for(int i=1; i<=12; i++){
			monthList.add(String.format("%02d", i));
		}
		monthAdapter = new ArrayAdapter<String>(_context, android.R.layout.simple_spinner_item, monthList);
		monthAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mMonth.setAdapter(monthAdapter);
		mMonth.setSelection(cal.get(Calendar.MONTH));
		mMonth.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				mSelectMonth = monthList.get(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
			
		});
		// Every month offers days 01 to 31. SimpleDateFormat is lenient by default, so a date such
		// as 2023/02/31 is read later as 2023-03-03.
		for(int i=1; i<=31; i++){
			dayList.add(String.format("%02d", i));
		}
		dayAdapter = new ArrayAdapter<String>(_context, android.R.layout.simple_spinner_item, dayList);
		dayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mDay.setAdapter(dayAdapter);
		// DAY_OF_MONTH counts from 1 but list positions count from 0, so the 5th is index 4, which
		// is "05".
		mDay.setSelection(cal.get(Calendar.DAY_OF_MONTH)-1);
		mDay.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				mSelectDay = dayList.get(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
			
		});
		
		mStore.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Runs for the first store once the adapter is notified after loading, and again
				// on every change. It fills the address, bsid and store name used by later
				// requests, and forgets the date of the slots shown, which were another store's.
				mAddress.setText(mStoreAddList.get(position).address);
				bsid = mStoreAddList.get(position).bsid;
				tmpDate = "";
				mStoreName = mStoreAddList.get(position).title;
				
				// The party-size list is rebuilt as 1 to the store's people value. A value of 0
				// gives an empty list, and a non-numeric value throws NumberFormatException.
				if(!peopleList.isEmpty()){
					peopleList.clear();
				}
				for(int i=1; i<=Integer.valueOf(mStoreAddList.get(position).people); i++){
					peopleList.add(String.format("%d", i));
				}
				// Setting a new adapter makes the people spinner select its first entry, which
				// sets mBookingPeople through the listener below.
				mPeopleAdapter = new ArrayAdapter<String>(_context, android.R.layout.simple_spinner_item, peopleList);
				mPeopleAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				mPeople.setAdapter(mPeopleAdapter);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
			
		});
		
		mPeople.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				mBookingPeople = peopleList.get(position);				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		
		// Queued last in init. The reply fills the store spinner, and its first selection sets
		// bsid.
		GetBookingStoreEvent mContentEvent = new GetBookingStoreEvent(_context, aid, moid, apid);
		mContentEvent.setHandler(mHandler);
		ConnectionService.getInstance().addAction(mContentEvent);
		
		mBack.setOnClickListener(this);
		mShare.setOnClickListener(this);
		mDataBtn.setOnClickListener(this);
		mDateBtn.setOnClickListener(this);
		mNextBtn.setOnClickListener(this);
		mSend.setOnClickListener(this);
		mPre.setOnClickListener(this);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onClick(View view) {
		// Closes the hosting Activity with a slide-out animation. The context must be an Activity,
		// as elsewhere in this class.
		if (view.getId() == R.id.btn_back) {
			((Activity) _context).finish();
			((Activity) _context).overridePendingTransition(R.anim.push_right_in,
					R.anim.push_right_out);
		} else if (view.getId() == R.id.btn_share) {
			// Posts to mShowHandler, which builds a dialog showing the cus_message text loaded
			// earlier.
			mShowHandler.sendEmptyMessage(0);
		}else if(view.getId() == R.id.sina_login) {
			syncWithBaidu();
		}else if(view.getId() == R.id.sina_logout) {
			// The logout request runs on a new thread. Screen changes are posted back with
			// runOnUiThread. On an IO or Baidu error nothing changes, and the logged-in state
			// stays on screen.
			new Thread() {
				@Override
				public void run() {
					AsyncBaiduRunner bdRunner = new AsyncBaiduRunner(baidu);
					bdRunner.request(logoutUrl, null, "POST", new AsyncBaiduRunner.RequestListener() {
						@Override
						public void onIOException(IOException arg0) {
						}

						@Override
						public void onComplete(String content) {
							((Activity) _context).runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mLogout.setVisibility(View.GONE);
									mUserIcon.setVisibility(View.GONE);
									mUserName.setVisibility(View.GONE);
									mLogin.setVisibility(View.VISIBLE); 
									mMaskLayout.setVisibility(View.VISIBLE);
									mBookLayout.setVisibility(View.GONE);
									// Restores the same mask geometry that init sets for the
									// logged-out state.
									DisplayMetrics dm = new DisplayMetrics();
									((Activity) _context).getWindowManager().getDefaultDisplay().getMetrics(dm);
									float scale = _context.getResources().getDisplayMetrics().density;
									int dpInt = (int) (53 * scale + 0.5f);
									LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
									params.topMargin = dm.widthPixels/32*15+dpInt;
									mMaskLayout1.setLayoutParams(params);
									LayoutParams params2 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
									params2.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
									mSinaLayout.setLayoutParams(params2);
								}
							});
						}

						@Override
						public void onBaiduException(BaiduException arg0) {
						}
					}); 
				}
			}.start();
		}else if(view.getId()==R.id.booking_data_tab||view.getId()==R.id.booking_time_tab){
		}else if(view.getId()==R.id.book_send){		
			// Each press checks the fields anew, so a field cleared since the last press counts as
			// empty.
			isName = false; isTel = false; mail = ""; memo = "";
			// Linkify.addLinks returns true only if it found at least one email address. It also
			// adds link spans to the field's text.
			if(mEditEmail.getText().length()!=0){
				if(Linkify.addLinks(mEditEmail.getText(), Linkify.EMAIL_ADDRESSES)){
					isMail = true;
					mail = mEditEmail.getText().toString();
				}
			}
			// Only non-emptiness is checked for the phone number. Its text is read again when the
			// booking is sent.
			if(mEditTel.getText().length()!=0){				
				isTel = true;
			}
			if(mEditName.getText().length()!=0){
				isName = true;
				name = mEditName.getText().toString();
			}
			if(mEditMemo.getText().length()!=0){
				memo = mEditMemo.getText().toString();
			}
			// Name and phone are required.
			if(isName == true && isTel == true){
				mStep1Layout.setVisibility(View.GONE);
				mStep2Layout.setVisibility(View.VISIBLE);
				mDataBtn.setEnabled(true);
				mDateBtn.setEnabled(false);
				
				// Example: a choice of 2024, 05 and 07 gives the request key "2024/05/07" and the
				// label "2024-05-07 (Tue)", with the weekday name in the default locale.
				String formater = "yyyy-MM-dd (E)";
				DateFormat df2 = new SimpleDateFormat("yyyy/MM/dd");
				SimpleDateFormat format = new SimpleDateFormat(formater);
				Calendar cal = Calendar.getInstance();
			
				try {
					String dateString = String.format("%s/%s/%s", mSelectYear, mSelectMonth, mSelectDay);
					Date date = df2.parse(dateString);
					cal.setTime(df2.parse(dateString));
					
					mDaTextView.setText(format.format(date));						
					
					// Time slots are requested only when the chosen date differs from the last one
					// requested. Returning to step 1 and keeping the date and store reuses the
					// slots already shown.
					if(!tmpDate.equals(dateString)){
						// Calendar counts Sunday as 1; the server expects Monday=1 .. Sunday=7
						int day = cal.get(Calendar.DAY_OF_WEEK);
						// For example, Sunday gives 1 - 1 = 0, so 7, and Wednesday gives 4, so 3.
						if(day - 1 == 0){
							day = 7;
						}else{
							day -= 1;
						}
						GetBookingTimeEvent mTimeEvent = new GetBookingTimeEvent(_context, aid, moid, apid, cid, bsid, Integer.toString(day));
						mTimeEvent.setHandler(mHandler);
						ConnectionService.getInstance().addAction(mTimeEvent);
						// Set as soon as the request is queued, so pressing book_send again before
						// the reply does not queue a second request.
						tmpDate = dateString;
					}
					
				} catch (ParseException e) {
					e.printStackTrace();
				}
				
			}else{
				// Shown when the name or phone is empty. The form stays on step 1.
				Toast.makeText(_context, _context.getResources().getString(R.string.empty_data), Toast.LENGTH_SHORT).show();
			}			
		}else if(view.getId()==R.id.finish_pre){
			// Going back clears the chosen time, frees its cell and forces name and phone to be
			// validated again on the next book_send.
			mStep1Layout.setVisibility(View.VISIBLE);
			mStep2Layout.setVisibility(View.GONE);
			mDataBtn.setEnabled(false);
			mDateBtn.setEnabled(true);
			mSelectTime = "";
			if(tmp != null){
				tmp.setEnabled(true);
				((TextView)tmp.findViewById(R.id.booking_time)).setTextColor(Color.WHITE);
				tmp = null;
			}
			isName = false;
			isTel = false;
		}else if(view.getId()==R.id.finish_send){
			try{
				// The chosen time is required. Without it, only a toast is shown.
				if(mSelectTime.equals("")){
					Toast.makeText(_context, _context.getResources().getString(R.string.book_alert_selcet_time), Toast.LENGTH_SHORT).show();
				}else{
					// Example: day 07, month 05, year 2024 and slot "18:30" give "07-05-2024
					// 18:30". This is parsed in the default time zone and divided by 1000, which
					// drops the milliseconds.
					String str_date =String.format("%s-%s-%s %s", mSelectDay, mSelectMonth, mSelectYear, mSelectTime);
					SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm");
					Date date;
					date = sdf.parse(str_date);
					Timestamp timestamp = new Timestamp(date.getTime());
					mBookingTime = Long.toString(date.getTime()/1000);
					
					String formater = "yyyy/MM/dd";
					DateFormat df2 = new SimpleDateFormat(formater);
					String formater1 = "yyyy-MM-dd (E)";
					SimpleDateFormat format = new SimpleDateFormat(formater1);
			
					try {
						String dateString = String.format("%s/%s/%s", mSelectYear, mSelectMonth, mSelectDay);
						Date date1 = df2.parse(dateString);
						// The dialog shows the store name on the first line, then the time label,
						// the formatted date and the slot time.
						String digMsg = String.format("%s\n%s  %s %s", mStoreName, _context.getResources().getString(R.string.book_alert_time)
																			, format.format(date1), mSelectTime);
						AlertDialog.Builder alertDialog = new AlertDialog.Builder(_context); 
						alertDialog.setTitle(_context.getResources().getString(R.string.book_alert_confirm))
								.setMessage(digMsg)
								.setPositiveButton(_context.getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// The booking is queued only when OK is pressed. name,
										// mail and memo come from the last book_send, while the
										// phone is read from the field now.
										AddBookingEvent mBookEvent = new AddBookingEvent(_context,aid, cid, Utility.getWMID(), bsid, name, mEditTel.getText().toString(), 
																								mail, mBookingTime, mBookingPeople, memo);
										mBookEvent.setHandler(mHandler);
										ConnectionService.getInstance().addAction(mBookEvent);
										// Replaces bookDialog with a showing progress dialog,
										// which the AddBookingEvent branch of mHandler dismisses.
										bookDialog = ProgressDialog.show(_context, "", _context.getResources().getString(R.string.book_alert_wait), true);
									}
								})
								.setNegativeButton(_context.getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {}
								}).show();
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
			}catch (ParseException e) {
				e.printStackTrace();
			}			
		}
	}
	
	/**
	 * Shows Baidu's authorization, or completes it from an existing session. It then POSTs the
	 * profile request and switches the screen to the logged-in state. Cancel and errors are
	 * ignored, which leaves the screen unchanged.
	 */
	void syncWithBaidu() {
		baidu.authorize((Activity) _context, isForceLogin,
				isConfirmLogin, new BaiduDialog.BaiduDialogListener() {
					@Override
					public void onComplete(Bundle values) {
						AsyncBaiduRunner bdRunner = new AsyncBaiduRunner(baidu); 
						bdRunner.request(url, null, "POST", new AsyncBaiduRunner.RequestListener() {
							@Override
							public void onIOException(IOException arg0) {
							}

							@Override
							public void onComplete(String content) {
								// userName and userIcon start empty. If any getString below
								// throws, neither the UI update nor the report event runs.
								String userID, userName = "", usersSex, userIcon="";
								try {
									JSONObject obj = new JSONObject(content);
									userID = obj.getString("portrait");
									userName = obj.getString("username");
									// The icon URL is Utility's base URL, then the portrait value,
									// then ".jpg".
									userIcon = Utility.getBaiduIconUrl() + obj.getString("portrait")+".jpg";
									usersSex = obj.getString("sex");

									// Reports the Baidu profile to the app server. No handler is
									// set, so this class does not process the reply.
									UpdateFBInfoEvent fbEvent = new UpdateFBInfoEvent(
											_context, Utility.getAID(), Utility.getWMID(), userID,
											userName, usersSex, "test@baidu.cn", userIcon);
									ConnectionService.getInstance().addAction(fbEvent);
									
									// Final copies so the Runnable can capture the values.
									final String userNa = userName;
									final String userIc = userIcon;
									((Activity) _context).runOnUiThread(new Runnable() {
										@Override
										public void run() {
											mLogout.setVisibility(View.VISIBLE);
											mUserIcon.setVisibility(View.VISIBLE);
											mUserName.setVisibility(View.VISIBLE);
											mLogin.setVisibility(View.GONE); 
											mMaskLayout.setVisibility(View.GONE);
											mBookLayout.setVisibility(View.VISIBLE);
											mUserName.setText(userNa);
											mUserIcon.setPic(userIc);
											// Once logged in, the mask layout moves directly below
											// the title instead of using the fixed top margin from
											// init.
											LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
											params.addRule(RelativeLayout.BELOW, R.id.title_layout);
											mMaskLayout1.setLayoutParams(params);
										}
									});
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}

							@Override
							public void onBaiduException(BaiduException arg0) {
							}
						}); 
					}

					@Override
					public void onCancel() {  
					}

					@Override
					public void onBaiduException(BaiduException e) {
					}

					@Override
					public void onError(BaiduDialogError e) {
					} 
				});
	}
	
	/**
	 * Routes each result by the class name of the event that produced it. Only messages with what
	 * == 10001 are processed; others only close the booking wait dialog.
	 */
	EventHandler mHandler = new EventHandler(){
		@Override
		public void dispatchMessage(Message msg) {
			if (getClassName(msg).equals(GetBookingTopEvent.class.getName())) {				
				if (msg.what == 10001) {
					DocumentBuilderFactory docBuildFactory = DocumentBuilderFactory.newInstance();
					DocumentBuilder docBuilder = null;
					Document doc = null;
					Element root = null;
					
					try {
						docBuilder = docBuildFactory.newDocumentBuilder();
						doc = docBuilder.parse(new InputSource(
								new ByteArrayInputStream(((String) msg.obj)
										.getBytes("utf-8"))));
						root = doc.getDocumentElement();							
						Element contentElement =  (Element) root.getElementsByTagName("icon").item(0);							
			    		mIcon = contentElement.getFirstChild().getNodeValue();
			    		
			    		DisplayMetrics dm = new DisplayMetrics();
						((Activity) _context).getWindowManager().getDefaultDisplay().getMetrics(dm);
						
						// Sizes the top picture to the full screen width at a 32:15 ratio, e.g.
						// 720 x 330 px, which matches the mask offset computed in init.
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(dm.widthPixels, dm.widthPixels/32*15);
						params.addRule(RelativeLayout.BELOW, mTitleLayout.getId());
						mTopPic.setPic(mIcon);
						mTopPic.setLayoutParams(params);
						ImageView img = (ImageView) mTopPic.findViewById(R.id.pic_imageView);
						// FIT_XY stretches the picture to fill that fixed box whatever its own
						// ratio.
						img.setScaleType(ImageView.ScaleType.FIT_XY);
						mTopPic.setPic(mIcon);
					} catch (SAXException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (ParserConfigurationException e) {
						e.printStackTrace();
					}
				} 
			}else if(getClassName(msg).equals(GetBookingStoreEvent.class.getName())){
				if (msg.what == 10001) {
					DocumentBuilderFactory docBuildFactory = DocumentBuilderFactory.newInstance();
					DocumentBuilder docBuilder = null;
					Document doc = null;
					Element root = null;
			    	
					try{
						docBuilder = docBuildFactory.newDocumentBuilder();
						doc = docBuilder.parse(new InputSource(
								new ByteArrayInputStream(((String) msg.obj).getBytes("utf-8"))));
						root = doc.getDocumentElement();
						
						// Each list element becomes one store. Entries are appended, so a second
						// store reply would add the same stores again.
						NodeList nodes = root.getElementsByTagName("list");
						for (int i = 0; i < nodes.getLength() ; i++) {
							Element contentElement = (Element) nodes.item(i);
							
							BookingStoreObject contentObject = new BookingStoreObject();
							contentObject.setBookingStoreData(contentElement.getChildNodes());
								
							mStoreNameList.add(contentObject.title);
							mStoreAddList.add(contentObject);
							cid = contentObject.cid;
						}
						
						// The top-picture and message requests are queued only after parsing,
						// because they need the cid taken from the stores.
						GetBookingTopEvent mEvent = new GetBookingTopEvent(_context, aid, moid, apid, cid);
						mEvent.setHandler(mHandler);
						ConnectionService.getInstance().addAction(mEvent); 
						
						GetBookingInfoEvent mMsgEvent = new GetBookingInfoEvent(_context, aid, moid, apid, cid);
						mMsgEvent.setHandler(mHandler);
						ConnectionService.getInstance().addAction(mMsgEvent);
					}catch (SAXException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (ParserConfigurationException e) {
						e.printStackTrace();
					}
					
					// Runs even when parsing failed. If the list is not empty, the store spinner
					// then selects index 0, which fills the address, bsid and people list.
					mStoreAdapter.notifyDataSetChanged();	
				}
			}else if(getClassName(msg).equals(GetBookingInfoEvent.class.getName())){
				if (msg.what == 10001) {
					DocumentBuilderFactory docBuildFactory = DocumentBuilderFactory.newInstance();
					DocumentBuilder docBuilder = null;
					Document doc = null;
					Element root = null;
					
					try {
						docBuilder = docBuildFactory.newDocumentBuilder();
						doc = docBuilder.parse(new InputSource(
								new ByteArrayInputStream(((String) msg.obj).getBytes("utf-8"))));
						root = doc.getDocumentElement();
						// A reply without a cus_message element raises a NullPointerException,
						// which is caught here, so mMessage keeps its previous value.
						Element contentElement = (Element) root.getElementsByTagName("cus_message").item(0);
						mMessage = contentElement.getFirstChild().getNodeValue();							
					}catch (SAXException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (ParserConfigurationException e) {
						e.printStackTrace();
					} catch (NullPointerException e) {
						e.printStackTrace();
					}
				}
			}else if(getClassName(msg).equals(GetBookingTimeEvent.class.getName())){
				if (msg.what == 10001) {
					DocumentBuilderFactory docBuildFactory = DocumentBuilderFactory.newInstance();
					DocumentBuilder docBuilder = null;
					Document doc = null;
					Element root = null;
					
			    	try {
						docBuilder = docBuildFactory.newDocumentBuilder();
						doc = docBuilder.parse(new InputSource(
								new ByteArrayInputStream(((String) msg.obj).getBytes("utf-8"))));
				    	root = doc.getDocumentElement();  
				    	NodeList nodes = root.getElementsByTagName("list");	
				    	
				    	// The lists are cleared in place, because each existing adapter still
				    	// refers to the same list object.
				    	if(!mTimeList1.isEmpty()){
				    		mTimeList1.clear();
				    	}
				    	if(!mTimeList2.isEmpty()){
				    		mTimeList2.clear();
				    	}
				    	
				    	for (int i = 0; i < nodes.getLength() ; i++) {
							Element contentElement = (Element) nodes.item(i);
							
							BookingTimeObject timeObject = new BookingTimeObject();
							timeObject.setBookingTimeData(contentElement.getChildNodes());
							// The hour comes from the first two characters: "09:30" gives 9 and
							// goes to the morning list, while "12:00" gives 12 and goes to the
							// afternoon list. Non-numeric text throws NumberFormatException.
							int time = Integer.valueOf(timeObject.time.substring(0, 2));
							if(time<12){
								mTimeList1.add(timeObject);
							}else{
								mTimeList2.add(timeObject);
							}
						}
						
				    	// With no slots at all, the flipper shows the server's message text, or
				    	// the default string if the reply has no message element.
				    	if (mTimeList1.size() == 0 && mTimeList2.size() == 0) {
				    		mTimeFlipper.setDisplayedChild(1);
				    		Element contentMsg = (Element) root.getElementsByTagName("message").item(0);
				    		if(contentMsg!=null){
				    			String unable = contentMsg.getFirstChild().getNodeValue();
				    			mUnableBook.setText(unable);
				    		}else{
				    			mUnableBook.setText(_context.getResources().getString(R.string.book_alert_not_book));
				    		}				    		
						} else {								
							mTimeFlipper.setDisplayedChild(0);
							// A new adapter is made only for a non-empty half. A half that is now
							// empty keeps its old adapter over the cleared list, and the notify
							// calls below empty that grid.
							if (mTimeList1.size() != 0) {
								mTimeAdapter1 = new MyTimeAdapter(_context, mTimeList1, 1);
								mTime1.setAdapter(mTimeAdapter1);
							}
							if (mTimeList2.size() != 0) {
								mTimeAdapter2 = new MyTimeAdapter(_context, mTimeList2, 2);
								mTime2.setAdapter(mTimeAdapter2);
							}
						}
						
						if(mTimeAdapter1!=null)
							mTimeAdapter1.notifyDataSetChanged();

						if(mTimeAdapter2!=null)
							mTimeAdapter2.notifyDataSetChanged();											
					}catch (SAXException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (ParserConfigurationException e) {
						e.printStackTrace();
					}						
				}
			}else if(getClassName(msg).equals(AddBookingEvent.class.getName())){
				// The wait dialog is dismissed before the result is checked, so it closes even if
				// the request failed or the reply cannot be parsed.
				if(bookDialog.isShowing()){
					bookDialog.dismiss();
				}	
				// A parsed reply with a message element counts as success. One without it shows
				// the error element's text in a toast.
				if (msg.what == 10001) {
					DocumentBuilderFactory docBuildFactory = DocumentBuilderFactory.newInstance();
					DocumentBuilder docBuilder = null;
					Document doc = null;
					Element root = null;
										
					try {
						docBuilder = docBuildFactory.newDocumentBuilder();
						doc = docBuilder.parse(new InputSource(
								new ByteArrayInputStream(((String) msg.obj).getBytes("utf-8"))));
						root = doc.getDocumentElement();						
						
						if(root.getElementsByTagName("message").item(0)!=null){
							if (msg.what == 10001) {
								Element contentMsg = (Element) root.getElementsByTagName("message").item(0);
								String unable = contentMsg.getFirstChild().getNodeValue();
								// The success dialog's only button closes the Activity with the
								// slide-out animation.
								new AlertDialog.Builder(_context)
											.setTitle("")
											.setMessage(unable)
											.setPositiveButton(_context.getResources().getString(R.string.book_alert_back), new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													((Activity) _context).finish();
													((Activity) _context).overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);										
												}
											}).show();
							}
						}else{
							Element contentError = (Element) root.getElementsByTagName("error").item(0);
							String unable = contentError.getFirstChild().getNodeValue();
							Toast.makeText(_context, unable, Toast.LENGTH_SHORT).show();
						}
					} catch (SAXException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (ParserConfigurationException e) {
						e.printStackTrace();
					}	
				}
			}
		}
	};
	
	/**
	 * Lists the slots of one half-day in a grid. mType 1 labels a chosen slot as morning, and any
	 * other value labels it as afternoon.
	 */
	class MyTimeAdapter extends android.widget.BaseAdapter {
		Context mContext;
		LayoutInflater mInflater;
		List<BookingTimeObject> timeList;
		int mType;		

		public MyTimeAdapter(Context context, List<BookingTimeObject> list, int type) {
			mContext = context;
			mInflater = LayoutInflater.from(context);
			this.timeList = list;
			this.mType = type;
		}

		@Override
		public int getCount() {
			return timeList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself rather than the slot object.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final int posIndex = position;
			ViewHolder holder = null;
			
			// Only views inflated here carry a ViewHolder tag, so anything else, including a plain
			// TextView, is replaced by a new item view.
			if (convertView == null || convertView instanceof TextView) {
				convertView = mInflater.inflate(R.layout.view_booking_time_gridview_item, null);

				holder = new ViewHolder();
				holder.time = (TextView) convertView.findViewById(R.id.booking_time);

				// Each cell takes its content's size inside the grid.
				AbsListView.LayoutParams lp = new AbsListView.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 
						android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
				convertView.setLayoutParams(lp);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.time.setText(timeList.get(position).time);
			// The listener is set again on every bind, so a recycled cell always refers to the row
			// now shown in it.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Keeps a single selection across both grids through the shared tmp view. The
					// previous cell is re-enabled and set back to white, and the clicked cell is
					// disabled and shown in black to mark it.
					if(tmp != null){
						tmp.setEnabled(true);
						((TextView)tmp.findViewById(R.id.booking_time)).setTextColor(Color.WHITE);						
					}			
					v.setEnabled(false);
					((TextView) (v.findViewById(R.id.booking_time))).setTextColor(Color.BLACK);			
					tmp = v;
					if(mType==1){
						// Example: for a morning slot, the label is the book_morning string
						// followed by "09:30".
						mSelectShowTime = _context.getResources().getString(R.string.book_morning)+timeList.get(posIndex).time;
					} else {
						mSelectShowTime = _context.getResources().getString(R.string.book_afternoon)+timeList.get(posIndex).time;
					}
					mSelectTime = timeList.get(posIndex).time;
					mSelectTimeView.setText(mSelectShowTime);
				} 
			});
			return convertView;
		}
	}
	
	/**
	 * Caches the time TextView of an inflated cell.
	 */
	class ViewHolder {
		 RelativeLayout layout;
		 TextView time;
	}
	
 
	/**
	 * The selected time cell, shared by both adapters. finish_pre clears it, and the next click in
	 * either grid replaces it.
	 */
	private View tmp = null;
	/**
	 * Bound to the looper of the thread that constructs the view. Each message builds and shows a
	 * new dialog with the current mMessage, and the close icon dismisses it.
	 */
	Handler mShowHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			RelativeLayout rl = new RelativeLayout(_context);
			LayoutInflater inflater = (LayoutInflater)_context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
			inflater.inflate(R.layout.view_booking_explain, rl, true);
			TextView explain = (TextView)rl.findViewById(R.id.booking_explain);
			ImageView close = (ImageView)rl.findViewById(R.id.close);
			
			final Dialog dialog = new Dialog(_context,R.style.CustomDialogTheme);
			dialog.setContentView(rl,new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			dialog.show();
			
			// Set after show, so the text is whatever mMessage holds at the time of the click.
			explain.setText(mMessage);
			close.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dialog.dismiss();
				}
			});    
		};
	};
}
