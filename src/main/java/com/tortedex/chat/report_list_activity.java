/*
 * Shows the current user's report list, loaded from the server one page at a time. loadReports
 * sends pageCursor, and replies reach ResponseHandler on the main thread. Each row message appends
 * one UserInfo, and the page-end message updates pageCursor, the footer and the empty view before
 * refreshing the adapter. Clicking the footer row loads the next page. Both delete paths go
 * through OkCancelDialog confirmation listeners that send requests and edit adapter.items
 * directly.
 */
package com.tortedex.chat;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import app.chat.ui.RequestTask;
import app.chat.ui.UserInfo;

/**
 * 신고목록 화면.
 */
public class report_list_activity extends Activity {

	// ── 필드 ──────────────────────────────────────────────────────────────────
	public ResponseHandler	responseHandler;
	public ReportListAdapter adapter;
	public TextView		emptyView;
	public View			footerView;
	public ListView		listView;
	/**
	 * "0" means start from the first page. After each page-end reply this holds the server's next
	 * cursor, with "-1" meaning nothing more to load.
	 */
	public String			pageCursor = "0";

	public static final int ZERO_POSITION = 0;

	// ── 핸들러 ────────────────────────────────────────────────────────────────
	public final class ResponseHandler extends Handler {
		/**
		 * Dispatches on the type string in the chatCode202 slot. Statics.handleActivityAction gets
		 * the first chance, and when it returns true nothing else runs.
		 */
		@Override
		public final void handleMessage(Message msg) {
			Bundle	bundle = msg.getData();
			String	type = bundle.getString(Staticskw.chatCode202);
			// A message with an empty type is ignored.
			if (type.length() == 0)
				return;

			report_list_activity activity = report_list_activity.this;

			// 공통 액션 처리
			if (Statics.handleActivityAction(activity, type, bundle))
				return;

			// 신고 유저 1건 추가
			if (type.equals(Staticskw.chatCode320)) {
				// Row messages only append to the list; the adapter is refreshed once, when the
				// page-end message arrives.
				UserInfo userInfo = new UserInfo();
				String	userID = bundle.getString(Staticskw.chatCode212);
				userInfo.nickname	= bundle.getString(Staticskw.chatCode270);
				userInfo.location	= bundle.getString(Staticskw.chatCode275);
				// A missing number defaults to "0"; non-numeric text would throw
				// NumberFormatException.
				userInfo.userIndex	= Integer.parseInt(bundle.getString(Staticskw.chatCode312, "0"));
				userInfo.count		= Integer.parseInt(bundle.getString(Staticskw.chatSlot37, "0"));
				userInfo.distance	= bundle.getString(Staticskw.chatCode321);
				userInfo.time		= bundle.getString(Staticskw.chatCode305);

				adapter.items.add(userInfo);
			} else if (type.equals(Staticskw.chatCode322)) {
				Statics.dismissProgressDialog();

				// This is read before the cursor is overwritten. On the first load the cursor is
				// "0", so this is false and the list jumps to the top. A footer-driven load sends
				// a later cursor, so this is true and the scroll position is kept.
				boolean isRefreshing = !pageCursor.equals("0");
				pageCursor = bundle.getString(Staticskw.chatCode287);

				// Both "0" and "-1" remove the footer. Any other cursor adds it, and the footer
				// count check keeps repeated pages from stacking a second footer. The no-more
				// toast appears only when rows are already shown.
				if (pageCursor.equals("0")) {
					listView.removeFooterView(footerView);
				} else if (pageCursor.equals("-1")) {
					listView.removeFooterView(footerView);
					if (adapter.getCount() > 0)
						Statics.showToast(activity, getResources().getString(R.string.no_more));
				} else if (listView.getFooterViewsCount() <= 0) {
					listView.addFooterView(footerView, -1L, true);
				}

				// Only this branch hides the empty view; onCreate starts it visible.
				if (adapter.getCount() > 0)
					emptyView.setVisibility(View.GONE);

				adapter.notifyDataSetChanged();

				if (!isRefreshing)
					listView.setSelectionAfterHeaderView();
			} else if (type.equals(Staticskw.chatSlot6)) {
				// 삭제 성공/실패
				Statics.dismissProgressDialog();
				// A chatCode287 value equal to chatCode327 shows the success text; any other value
				// shows the failure text.
				Statics.showToast(activity,
						activity.getString(bundle.getString(Staticskw.chatCode287).equals(Staticskw.chatCode327)
								? R.string.delete_success : R.string.delete_faild));
			} else if (type.equals(Staticskw.chatCode203)) {
				Statics.dismissProgressDialog();
				String resultMessage = bundle.getString(Staticskw.chatCode287);
				// One specific result code is replaced by the login string, and any other server
				// text is shown as it is.
				if (resultMessage.equals(Staticskw.chatCode288))
					resultMessage = activity.getResources().getString(R.string.main_toast_login);
				Statics.showToast(activity, resultMessage);
			}
		}
	}

	// ── 어댑터 ────────────────────────────────────────────────────────────────
	public final class ReportListAdapter extends BaseAdapter {
		public Context			context;
		public ArrayList<UserInfo>	items;
		public LayoutInflater	inflater;
		/**
		 * Holds the holder of whichever row was bound most recently; it is only meaningful inside
		 * getView.
		 */
		public ViewHolder		viewHolder;
		public final int 		layoutId;

		public ReportListAdapter(Context context) {
			this.context	= context;
			inflater		= (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			items			= new ArrayList<UserInfo>();
			layoutId		= R.layout.abe_report_list_row;
		}

		@Override
		public final void finalize() throws Throwable {
			context		= null;
			inflater	= null;
			items		= null;
			viewHolder	= null;
			super.finalize();
		}

		@Override
		public final int getCount() {
			return items.size();
		}

		@Override
		public final Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public final long getItemId(int position) {
			return position;
		}

		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Passing the parent with false gives the row correct layout params without
				// attaching it, because ListView attaches rows itself.
				convertView = inflater.inflate(layoutId, parent, false);

				viewHolder		= new ViewHolder();
				viewHolder.nicknameView		= (TextView)convertView.findViewById(R.id.tv_nickname);
				viewHolder.contentView		= (TextView)convertView.findViewById(R.id.tv_content);
				viewHolder.dateView			= (TextView)convertView.findViewById(R.id.tv_date);
				viewHolder.deleteButton		= (Button)convertView.findViewById(R.id.btn_delete);

				// The tag carries the holder, so recycled rows skip the findViewById calls.
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder)convertView.getTag();
			}

			UserInfo userInfo = items.get(position);
			// A null entry returns the view unchanged, still showing whatever it held before.
			if (userInfo == null)
				return convertView;

			// The first line is built by Statics.formatNameWithSexAge from the location, userIndex
			// and count fields; the nickname is only used for deletion.
			viewHolder.nicknameView.setText(Statics.formatNameWithSexAge(context,
					userInfo.location, userInfo.userIndex, userInfo.count));
			viewHolder.contentView.setText(userInfo.distance);
			viewHolder.dateView.setText(userInfo.time);
			// A new listener is set on every bind so that the captured position and UserInfo match
			// the row now shown in this view.
			viewHolder.deleteButton.setOnClickListener(new RowDeleteClickListener(this, userInfo, position));

			return convertView;
		}
	}

	// ── ViewHolder ────────────────────────────────────────────────────────────
	public final class ViewHolder {
		public TextView	nicknameView;
		public TextView	contentView;
		public TextView	dateView;
		public Button		deleteButton;
	}

	// ── 생명주기 ──────────────────────────────────────────────────────────────
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The custom title must be requested before setContentView and its layout set after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.report_list_activity);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.abe_custom_title);

		((TextView)findViewById(R.id.txtTitle)).setText(this.getString(R.string.report_list));

		responseHandler = new ResponseHandler();
		// The footer is inflated once and then added or removed by the handler as pages arrive.
		footerView	= getLayoutInflater().inflate(R.layout.abe_list_view_footer, null);
		adapter		= new ReportListAdapter(this);

		listView = (ListView)findViewById(R.id.lvListView);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// ListView reports id -1 for header and footer rows, so only a footer click
				// requests the next page.
				if (id == -1) {
					int zeroPosition = report_list_activity.ZERO_POSITION;
					loadReports();
				}
			}
		});

		emptyView = (TextView)findViewById(R.id.tvNoItems);
		emptyView.setVisibility(View.VISIBLE);

		Button removeAllButton = (Button)findViewById(R.id.btn_delete_all);
		removeAllButton.setOnClickListener(new DeleteAllClickListener(this));

		// Resetting the cursor makes this first request fetch page one.
		pageCursor = "0";
		loadReports();

		int test = Statics.appVersion;
	}

	@Override
	public final void onStart() {
		super.onStart();
		// main_activity timers run only while this screen is started; onStop stops them again.
		main_activity.startTimers();
	}

	@Override
	public final void onStop() {
		super.onStop();
		main_activity.stopTimers();
	}

	// ── 리스트 불러오기 ───────────────────────────────────────────────────────
	public final void loadReports() {
		// The handler's page-end, delete and error branches call Statics.dismissProgressDialog.
		Statics.showLoading(this);

		RequestTask requestTask = new RequestTask(
				responseHandler,
				Statics.serverUrl + Staticsu.endpoint138);
		requestTask.addParam(Staticskw.chatCode212, Statics.userId);
		requestTask.addParam(Staticskw.chatCode213, Statics.userToken);
		requestTask.addParam(Staticskw.chatCode322, String.valueOf(pageCursor));
		// The current coordinates from Statics go with every page request.
		requestTask.addParam(Staticskw.chatCode223, String.valueOf(Statics.latitude));
		requestTask.addParam(Staticskw.chatCode224, String.valueOf(Statics.longitude));
		requestTask.start();
	}
}
