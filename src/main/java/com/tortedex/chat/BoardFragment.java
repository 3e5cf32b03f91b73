/*
 * Shows a paged board of posts in a list or a grid, filtered by a category, and lets the user
 * write, report or block from it. loadBoard sends a RequestTask whose replies arrive as Messages
 * in ResponseHandler: each post message adds one BoardItem to the items buffer, and a closing
 * message moves the buffer into the visible adapter and stores the next page token. A nextPage of
 * "0" makes the closing message replace the adapter contents, while any other value makes it
 * append. A BroadcastReceiver registered in onCreateView and unregistered in onDestroyView removes
 * posts or opens the report dialog. The static viewMode and category outlive any one fragment
 * view, so a rebuilt view restores the last choice.
 */
package com.tortedex.chat;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import app.chat.ui.BoardItem;
import app.chat.ui.ChatDbHelper;
import app.chat.ui.ChatListAdapter;
import app.chat.ui.RequestTask;

public class BoardFragment extends Fragment {
	
	// 0 = list, 1 = grid
	public static int viewMode = 0;
	// 0 = all, 1 = local, 2 = town, 3 = nearby, 10 = mine
	public static int category;
	
	public ChatListAdapter listAdapter;
	public ListView listView;
	public ChatListAdapter gridAdapter;
	public GridView gridView;
	public Button btnGridMore;
	/**
	 * Set true only by a grid page reply whose next token is neither "0" nor "-1". The grid scroll
	 * listener shows btnGridMore only while the last cell is visible and this flag is set.
	 */
	public boolean hasMore;
	public SwipeRefreshLayout listRefresh, gridRefresh;
	public View footerView;
	public Button btnAll, btnLocal, btnTown, btnNear, btnMine;
	public ImageView listModeIcon, gridModeIcon;
	public Switch reportSwitch;
	public ResponseHandler handler;
	/**
	 * Untyped buffer of BoardItem objects. loadBoard clears it, each post message adds one item,
	 * and the closing message copies it into the active adapter.
	 */
	public ArrayList items;
	/**
	 * Paging token as a string. "0" asks for the first page, and the closing reply overwrites it
	 * with the server's value. "-1" in a reply means no further pages.
	 */
	public String nextPage = "0";
	public OkCancelDialog blockDialog;
	public OkCancelDialog reportDialog;
	public OkCancelDialog eventDialog;
	/**
	 * blockTargetId and reportTargetId take a post's ownerKey; reportWriterId takes its ownerId,
	 * which is the key used to remove the row from an adapter after a successful report.
	 */
	public String blockTargetId = "";
	public String reportTargetId = "";
	public String reportWriterId = "";
	/**
	 * Listeners are created once as fields, so one instance serves all five category buttons and
	 * both view mode icons.
	 */
	public final BoardReceiver receiver = new BoardReceiver();
	public final CategoryClickListener filterClickListener = new CategoryClickListener();
	public final ViewModeClickListener viewModeListener = new ViewModeClickListener();
	public final ReportSwitchClickListener reportSwitchListener = new ReportSwitchClickListener();
	public final WriteClickListener writeListener = new WriteClickListener();
	public final ItemClickListener itemClickListener = new ItemClickListener();
	public final ItemLongClickListener itemLongClickListener = new ItemLongClickListener();
	public final BlockDialogListener blockListener = new BlockDialogListener();
	public final WriteDialogListener writeDialogListener = new WriteDialogListener();
	public final ReportDialogListener reportListener = new ReportDialogListener();


	@Override public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}


	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View myFragmentView = inflater.inflate(R.layout.board_fragment, container, false);

		btnAll = (Button)myFragmentView.findViewById(R.id.btnBoardSubAll);
		btnLocal = (Button)myFragmentView.findViewById(R.id.btnBoardSubLocal);
		btnTown = (Button)myFragmentView.findViewById(R.id.btnBoardSubTown);
		btnNear = (Button)myFragmentView.findViewById(R.id.btnBoardSubNear);
		btnMine = (Button)myFragmentView.findViewById(R.id.btnBoardSubMine);
		btnAll.setOnClickListener(filterClickListener);
		btnLocal.setOnClickListener(filterClickListener);
		btnTown.setOnClickListener(filterClickListener);
		btnNear.setOnClickListener(filterClickListener);
		btnMine.setOnClickListener(filterClickListener);

		// Clears every category button and then selects only the one matching the static category,
		// so a recreated view shows the last chosen filter.
		btnAll.setSelected(false);
		btnLocal.setSelected(false);
		btnTown.setSelected(false);
		btnNear.setSelected(false);
		btnMine.setSelected(false);
		switch (category) {
			case 1:
				btnLocal.setSelected(true);
				break;
			case 2:
				btnTown.setSelected(true);
				break;
			case 3:
				btnNear.setSelected(true);
				break;
			case 10: 
				btnMine.setSelected(true);
				break;
			default:
				btnAll.setSelected(true);
				break;
		}

		// The mode icons and the report switch belong to main_activity's static fields, not to
		// this layout. Their listeners are bound again on every onCreateView and point at the
		// newest fragment.
		listModeIcon = main_activity.viewListButton;
		gridModeIcon = main_activity.viewGridButton;
		reportSwitch = main_activity.reportSwitch;
		listModeIcon.setOnClickListener(viewModeListener);
		gridModeIcon.setOnClickListener(viewModeListener);
		reportSwitch.setOnClickListener(reportSwitchListener);

		if (viewMode == 0) {
			listModeIcon.setImageResource(R.drawable.abe_btn_list_pressed_mtrl);
			gridModeIcon.setImageResource(R.drawable.abe_btn_grid_mtrl);
		} else {
			listModeIcon.setImageResource(R.drawable.abe_btn_list_mtrl);
			gridModeIcon.setImageResource(R.drawable.abe_btn_grid_pressed_mtrl);
		}

		Button btnWrite = (Button)myFragmentView.findViewById(R.id.btnBoardSubWrite);
		btnWrite.setOnClickListener(writeListener);

		btnGridMore = (Button)myFragmentView.findViewById(R.id.btnBoardGridMore);
		btnGridMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				loadBoard();
			}
		});

		// Must exist before the loadBoard call below, because loadBoard starts by clearing it.
		items = new ArrayList();

		listRefresh = (SwipeRefreshLayout)myFragmentView.findViewById(R.id.refreshListLayout);
		// Pull-to-refresh restarts from page "0", so the reply replaces the list instead of
		// appending. loadBoard skips its loading indicator because this layout is already
		// refreshing.
		listRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener (){
			public void onRefresh() {
				nextPage = "0";
				loadBoard();
			}
		});

		gridRefresh = (SwipeRefreshLayout)myFragmentView.findViewById(R.id.refreshGridLayout);
		gridRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener (){
			public void onRefresh() {
				nextPage = "0";
				loadBoard();
			}
		});

		// Created before any loadBoard call because every RequestTask reports to it. The
		// no-argument Handler binds to the looper of the thread running onCreateView.
		handler = new ResponseHandler();
		// From API 33 the flag form is used; RECEIVER_NOT_EXPORTED stops other apps from
		// delivering to this receiver.
		if (Build.VERSION.SDK_INT >= 33){
			getActivity().registerReceiver(receiver, new IntentFilter(Statics.boardAction), Context.RECEIVER_NOT_EXPORTED);
		} else {
			getActivity().registerReceiver(receiver, new IntentFilter(Statics.boardAction));
		}

		listView = (ListView)myFragmentView.findViewById(R.id.board_list);
		listAdapter = new ChatListAdapter(getActivity(), 1);
		// Inflated without a parent and kept detached; the list reply adds it only when the server
		// returns a further page token.
		footerView = getActivity().getLayoutInflater().inflate(R.layout.abe_list_view_footer, null);
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(itemClickListener);
		listView.setOnItemLongClickListener(itemLongClickListener);
		listView.setSelector(R.drawable.abe_selector_normal_mtrl);

		gridView = (GridView)myFragmentView.findViewById(R.id.board_grid);
		gridAdapter = new ChatListAdapter(getActivity(), 0);
		gridView.setAdapter(gridAdapter);
		gridView.setOnItemClickListener(itemClickListener);
		hasMore = false;
		gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// True when the last cell is on screen. For example, first 12, 8 visible and 20
				// total gives 20 == 20, so the More button shows if hasMore is set. An empty grid
				// (0 + 0 == 0) also counts as at the end.
				if (firstVisibleItem + visibleItemCount == totalItemCount) {
					if (hasMore) {
						btnGridMore.setVisibility(View.VISIBLE);
					} else if (btnGridMore.getVisibility() != View.GONE) {
						btnGridMore.setVisibility(View.GONE);
					}
				} else if (btnGridMore.getVisibility() != View.GONE) {
					btnGridMore.setVisibility(View.GONE);
				}
			}
		});
		gridView.setSelector(R.drawable.abe_selector_none_mtrl);

		// initialize listview or grid view
		btnGridMore.setVisibility(View.GONE);
		if (viewMode == 0) {
			listView.setVisibility(View.VISIBLE);
			gridView.setVisibility(View.GONE);
			listRefresh.setVisibility(View.VISIBLE);
			gridRefresh.setVisibility(View.GONE);
		} else {
			listView.setVisibility(View.GONE);
			gridView.setVisibility(View.VISIBLE);
			listRefresh.setVisibility(View.GONE);
			gridRefresh.setVisibility(View.VISIBLE);
		}
		nextPage = "0";
		loadBoard();

		// A positive Statics.valueJ0 opens the event dialog with that value formatted into its
		// text. It is reset to 0 afterwards, so the dialog appears once rather than on every
		// rebuilt view.
		if (Statics.valueJ0 > 0) {
			String message = "";
			if (eventDialog != null && eventDialog.isShowing()) {
				eventDialog.dismiss();
			}
			eventDialog = new OkCancelDialog(getActivity());
			message = getResources().getString(R.string.board_event_title);
			eventDialog.setTitle(message);
			message = getResources().getString(R.string.board_event_content);
			message = String.format(message, Statics.integerFormat.format(Statics.valueJ0));
			eventDialog.setMessage(message);
			eventDialog.setButtonListener(writeDialogListener);
			eventDialog.show();
			Statics.valueJ0 = 0;
		}

		return myFragmentView;
	}


	/**
	 * Request code 100 is used by both write paths (WriteClickListener and WriteDialogListener).
	 * On RESULT_OK the board reloads from page "0"; the list is replaced by that reply because
	 * moreLoad will be false.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 100) {
			if (resultCode == Activity.RESULT_OK) {
				gridAdapter.clearItems();
				gridAdapter.notifyDataSetChanged();
				nextPage = "0";
				loadBoard();
			}
		}
	}


	@Override public void onStart() {
		super.onStart();
	}


	@Override public void onResume() {
		super.onResume();
	}


	@Override public void onPause() {
		super.onPause();
	}


	/**
	 * Balances the registerReceiver in onCreateView, which runs once per view, so each created
	 * view registers and unregisters exactly once.
	 */
	@Override public void onDestroyView() {
		getActivity().unregisterReceiver(receiver);
		super.onDestroyView();
	}


	/**
	 * Starts one asynchronous page request for the current viewMode, category and nextPage,
	 * sending the user's credentials, the post type "talk" and the last known coordinates. Results
	 * arrive later in ResponseHandler, so callers must set nextPage before calling.
	 */
	public final void loadBoard() {
		items.clear();

		// The loading indicator is shown only when neither swipe layout is already spinning, so
		// the user never sees two progress signs at once.
		boolean isRefreshing = false;
		if (listRefresh != null && listRefresh.isRefreshing())
		{
			isRefreshing = true;
		}
		if (gridRefresh != null && gridRefresh.isRefreshing())
		{
			isRefreshing = true;
		}
		if (!isRefreshing) {
			Statics.showLoading(getActivity());
		}

		int n = category;
		// Hides the grid More button until the new reply decides whether another page exists.
		hasMore = false;
		if (btnGridMore.getVisibility() != View.GONE) {
			btnGridMore.setVisibility(View.GONE);
		}
		String goUrl = Statics.serverUrl + Staticsu.endpoint104;
		RequestTask task = new RequestTask(handler, goUrl);
		task.addParam(Staticskw.chatCode212, Statics.userId);
		task.addParam(Staticskw.chatCode213, Statics.userToken);
		task.addParam(Staticskw.chatCode316, "talk");
		task.addParam(Staticskw.chatCode317, String.valueOf(viewMode));
		task.addParam(Staticskw.chatCode318, String.valueOf(n));
		task.addParam(Staticskw.chatCode319, String.valueOf(nextPage));
		task.addParam(Staticskw.chatCode223, String.valueOf(Statics.latitude));
		task.addParam(Staticskw.chatCode224, String.valueOf(Statics.longitude));
		// The user level is sent only when it is 5 or more.
		if (Statics.userLevel >= 5)
			task.addParam(Staticskw.chatCode313, String.valueOf(Statics.userLevel));
		task.start();
	}


	/**
	 * Static helper taking the fragment explicitly. The null checks cover calls made before
	 * onCreateView has assigned the layouts.
	 */
	public static void stopRefreshing(BoardFragment fragment) {
		if (fragment.listRefresh != null) {
			if (fragment.listRefresh.isRefreshing())
				fragment.listRefresh.setRefreshing(false);
		}
		if (fragment.gridRefresh != null) {
			if (fragment.gridRefresh.isRefreshing())
				fragment.gridRefresh.setRefreshing(false);
		}
	}


	public final class ResponseHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			// Every reply carries its kind under Staticskw.chatCode202; an empty kind is dropped.
			Bundle args = msg.getData();
			String action = args.getString(Staticskw.chatCode202);
			if (action.length() == 0) {
				return;
			}
			// A reply can arrive after the fragment is detached, when getActivity and getResources
			// are unusable, so it is ignored.
			if(!isAdded()) {
				return;
			}
			// Statics.handleActivityAction gets the first chance at every reply; a true result
			// means it consumed the message.
			if (Statics.handleActivityAction(getActivity(), action, args)) {
				return;
			}

			boolean found = false;
			// One message per post. The local database is checked first, and a post whose target
			// already has a "talk" report row is skipped, so reported posts stay hidden across
			// reloads. targetId goes through Integer.valueOf, so a non-numeric id throws here.
			if (action.equals(Staticskw.chatCode320)) {
				String targetId = args.getString(Staticskw.chatCode212);
				ChatDbHelper dbHelper = new ChatDbHelper(getContext());
				boolean dbReported = dbHelper.hasReportRow(Integer.valueOf(targetId), "talk");
				dbHelper.close();
				if (dbReported) {
					return;
				}

				String targetDistance = args.getString(Staticskw.chatCode321);
				String targetLocation = args.getString(Staticskw.chatCode275);

				BoardItem item =  new BoardItem();
				item.ownerId = args.getString(Staticskw.chatCode312);
				item.ownerKey = targetId;
				// The author of the post is compared with Statics.userId.
				item.button = targetId.equals(Statics.userId);
				item.content = args.getString(Staticskw.chatCode221);
				item.time = args.getString(Staticskw.chatCode305);
				item.nickName = args.getString(Staticskw.chatCode270);
				item.sex = Integer.parseInt(args.getString(Staticskw.chatCode215));
				item.age = Integer.parseInt(args.getString(Staticskw.chatCode216));
				item.picture = args.getString(Staticskw.chatCode304);
				item.distance = targetDistance;
				item.location = targetLocation;
				// Exact coordinates are parsed only for user level 10 or higher. Otherwise the
				// item keeps its default latitude and longitude.
				if (Statics.userLevel >= 10) {
					double lat = Double.parseDouble(args.getString(Staticskw.chatCode223));
					double lng = Double.parseDouble(args.getString(Staticskw.chatCode224));
					item.latitude = lat;
					item.longitude = lng;
				}
				// Falls back to "0" when the reply has no value under chatSlot37.
				item.certCount = Integer.parseInt(args.getString(Staticskw.chatSlot37, "0"));

				items.add(item);
			// list by type(category)
			} else if (action.equals(Staticskw.chatCode322)) {
				Statics.dismissProgressDialog();
				boolean moreLoad = false;
				if (!nextPage.equals("0")) {
					moreLoad = true;
				}
				nextPage = args.getString(Staticskw.chatCode287);
				if (viewMode == 0) {
					if (!moreLoad) {
						listAdapter.clearItems();
					}
					listAdapter.items.addAll(items);
					// Footer rule for the list: "0" removes it, "-1" removes it and shows a
					// no-more toast, and any other token adds it once. The getFooterViewsCount
					// check keeps it from being added twice.
					if (nextPage.equals("0")) {
						listView.removeFooterView(footerView);
					} else if (nextPage.equals("-1")) {
						listView.removeFooterView(footerView);
						String message = getResources().getString(R.string.no_more);
						Statics.showToast(getActivity(), message);
					} else {
						if (listView.getFooterViewsCount() <= 0)
							listView.addFooterView(footerView, Long.valueOf(-1), true);
					}
					listAdapter.notifyDataSetChanged();
				} else {
					// For the grid, the More button takes the place of the footer: hasMore becomes
					// true only for a real next token, and "-1" shows the same toast.
					hasMore = false;
					if (!moreLoad) {
						gridAdapter.clearItems();
					}
					gridAdapter.items.addAll(items);
					if (!nextPage.equals("0")) {
						if (nextPage.equals("-1")) {
							String message = getResources().getString(R.string.no_more);
							Statics.showToast(getActivity(), message);
						} else {
							hasMore = true;
						}
					}
					gridAdapter.notifyDataSetChanged();
				}
				stopRefreshing(BoardFragment.this);

			} else if (action.equals(Staticskw.chatCode323)) {
				Statics.boardDraft = args.getString(Staticskw.chatCode287);

			} else if (action.equals(Staticskw.chatCode324)) {
				Statics.dismissProgressDialog();
				if (viewMode == 0) {
					String writerId = args.getString(Staticskw.chatCode268);
					String addedText = args.getString(Staticskw.chatCode287);
					String content;
					int p = 0;
					while (p < listAdapter.items.size()) {
						if (((BoardItem) listAdapter.items.get(p)).ownerId.equals(writerId)) {
							content = ((BoardItem) listAdapter.items.get(p)).content;
							((BoardItem) listAdapter.items.get(p)).content = content + "\n" + addedText;
							found = true;
							break;
						}
						++p;
					}
					if (found)
						listAdapter.notifyDataSetChanged();
				}
				
			} else if (action.equals(Staticskw.chatCode325)) {
				Statics.dismissProgressDialog();
				String result = args.getString(Staticskw.chatCode287);
				if (result.equals(Staticskw.chatCode327)) {
					String message = getResources().getString(R.string.report_ok);
					Statics.showToast(getActivity(), message);
					if (viewMode == 0) {
						if (listAdapter.removeItem(reportWriterId))
							listAdapter.notifyDataSetChanged();
					} else {
						if (gridAdapter.removeItem(reportWriterId))
							gridAdapter.notifyDataSetChanged();
					}

					ChatDbHelper dbHelper = new ChatDbHelper(getContext());
					dbHelper.ensureReportRow(Integer.valueOf(reportTargetId), "talk");
					dbHelper.close();
				} else {
					String message = getResources().getString(R.string.chat_report_fail);
					Statics.showToast(getActivity(), message);
				}
			} else if (action.equals(Staticskw.chatCode326)) {
				return;

			} else if (action.equals(Staticskw.chatCode203)) {
				Statics.dismissProgressDialog();
				String result = args.getString(Staticskw.chatCode287);
				if (result.equals(Staticskw.chatCode288))
					result = getResources().getString(R.string.main_toast_login);
				Statics.showToast(getActivity(), result);
				stopRefreshing(BoardFragment.this);
			}
			return;
		}
	}


	/**
	 * Receives Statics.boardAction broadcasts. The first id is read under chatCode293 and the
	 * second under the same key with "2" appended. One action removes the post with the first id
	 * from the visible adapter; the other sets the report ids and opens the same report dialog as
	 * a long press.
	 */
	private final class BoardReceiver extends BroadcastReceiver {
		public BoardReceiver() { }

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getExtras().getString(Staticskw.chatCode202);
			String id1 = intent.getExtras().getString(Staticskw.chatCode293);
			String id2 = intent.getExtras().getString(Staticskw.chatCode293 + "2");
			if (action.equals(Staticskw.chatCode306)) {
				if (viewMode == 0) {
					if (listAdapter.removeItem(id1)) {
						listAdapter.notifyDataSetChanged();
					}
				} else {
					if (gridAdapter.removeItem(id1)) {
						gridAdapter.notifyDataSetChanged();
					}
				}
			} else if (action.equals(Staticskw.chatCode307)) {
				if (reportDialog != null && reportDialog.isShowing()) {
					reportDialog.dismiss();
				}
				reportWriterId = id1;
				reportTargetId = id2;
				reportDialog = new OkCancelDialog(getContext());
				reportDialog.setTitle(getResources().getString(R.string.report_title));
				reportDialog.setMessage(getResources().getString(R.string.report_board));
				reportDialog.setOkText(getResources().getString(R.string.report_button));
				reportDialog.setButtonListener(reportListener);
				reportDialog.show();
			}
		}
	}


	/**
	 * Only the OK button sends the block request for blockTargetId; any button closes the dialog.
	 * The reply goes to the shared ResponseHandler.
	 */
	private final class BlockDialogListener implements OkCancelDialog.ButtonListener {
		@Override
		public void onButtonClick(View view) {
			switch (view.getId()) {
			case R.id.btnDlgOkCancelOk:
				String goUrl = Statics.serverUrl + Staticsu.endpoint141;
				RequestTask task = new RequestTask(handler, goUrl);
				task.addParam(Staticskw.chatCode212, Statics.userId);
				task.addParam(Staticskw.chatCode213, Statics.userToken);
				task.addParam(Staticskw.chatCode301, blockTargetId);
				task.addParam(Staticskw.chatCode202, "block");
				task.start();
				break;
			}
			blockDialog.dismiss();
		}
	}


	/**
	 * On OK, the user's nickname is URL-encoded with the charset named by Staticskw.chatCode392,
	 * and the report is sent for reportTargetId as type "talk". reportTargetId must already be set
	 * by a long press or a broadcast. The request is sent only if encoding succeeded.
	 */
	private final class ReportDialogListener implements OkCancelDialog.ButtonListener {
		@Override
		public void onButtonClick(View view) {
			switch (view.getId()) {
			case R.id.btnDlgOkCancelOk:
				Statics.showLoading(getActivity());
				String encodedContent = null;
				try {
					encodedContent = URLEncoder.encode(Statics.nickName, Staticskw.chatCode392);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				if (encodedContent != null) {
					String goUrl = Statics.serverUrl + Staticsu.endpoint131;
					RequestTask task = new RequestTask(handler, goUrl);
					task.addParam(Staticskw.chatCode212, Statics.userId);
					task.addParam(Staticskw.chatCode213, Statics.userToken);
					task.addParam(Staticskw.chatCode270, encodedContent);
					task.addParam(Staticskw.chatCode302, "2");
					task.addParam(Staticskw.chatCode314, reportTargetId);
					task.addParam(Staticskw.chatCode315, "talk");
					task.start();
				}
				break;
			}
			reportDialog.dismiss();
		}
	}


	/**
	 * Handles the event dialog's OK button. It picks the write screen in the same order as
	 * WriteClickListener (approve, then subject, then plain) and uses request code 100, so
	 * onActivityResult reloads after a successful write.
	 */
	private final class WriteDialogListener implements OkCancelDialog.ButtonListener {
		@Override
		public void onButtonClick(View view) {
			switch (view.getId()) {
			case R.id.btnDlgOkCancelOk:
				Intent writeIntent = null;
				if (Statics.approveWriteEnabled) {
					writeIntent = new Intent(getActivity(), board_write_approve_activity.class);
				} else {
					if (Statics.subjectWriteEnabled)
						writeIntent = new Intent(getActivity(), board_write_subject_activity.class);
					else
						writeIntent = new Intent(getActivity(), board_write_activity.class);
				}
				startActivityForResult(writeIntent, 100);
				break;
			}
			eventDialog.dismiss();
		}
	}


	/**
	 * Any category tap clears the grid and resets paging to "0". The grid is redrawn at once only
	 * when it is the visible view; the list is replaced when the reply arrives. A view that is not
	 * one of the five buttons returns without loading.
	 */
	private final class CategoryClickListener implements Button.OnClickListener {

		@Override
		public void onClick(View view) {
			gridAdapter.clearItems();
			if (viewMode == 1) {
				gridAdapter.notifyDataSetChanged();
			}
			nextPage = "0";
			btnAll.setSelected(false);
			btnLocal.setSelected(false);
			btnTown.setSelected(false);
			btnNear.setSelected(false);
			btnMine.setSelected(false);
			switch (view.getId()) {
				case R.id.btnBoardSubAll:
					btnAll.setSelected(true);
					category = 0;
					break;
				case R.id.btnBoardSubLocal:
					btnLocal.setSelected(true);
					category = 1;
					break;
				case R.id.btnBoardSubTown:
					btnTown.setSelected(true);
					category = 2;
					break;
				case R.id.btnBoardSubMine:
					btnMine.setSelected(true);
					category = 10;
					break;
				case R.id.btnBoardSubNear:
					btnNear.setSelected(true);
					category = 3;
					break;
				default:
					return;
			}

			loadBoard();
		}
	}

	
	private final class ItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// the footer row (id -1) loads the next page
			if((id == -1)) {
				loadBoard();
			}
		}
	}


	/**
	 * Long presses are handled only in list mode; grid mode and the footer return false so the
	 * event is not consumed. Returning true after a dialog opens keeps the normal item click from
	 * also firing.
	 */
	private final class ItemLongClickListener implements AdapterView.OnItemLongClickListener {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			String message = "";
			if (footerView == view) {
				return false;
			}

			boolean longClick = false;
			if (viewMode == 0) {
				BoardItem item;
				
				// Statics.userLevel decides between the block dialog and the report dialog.
				if (Statics.userLevel >= 5) {
					if (blockDialog != null && blockDialog.isShowing()) {
						blockDialog.dismiss();
					}
					
					item = (BoardItem)listAdapter.getItem(position);
					// The block request targets ownerKey, while reporting uses ownerKey as the
					// target and ownerId to remove the row afterwards.
					blockTargetId = item.ownerKey;
					blockDialog = new OkCancelDialog(view.getContext());
					blockDialog.setTitle("Block");
					message = "[" + item.nickName + "]";
					blockDialog.setMessage(message);
					blockDialog.setOkText("Block");
					blockDialog.setButtonListener(blockListener);
					blockDialog.show();
				} else {
					if (reportDialog != null && reportDialog.isShowing()) {
						reportDialog.dismiss();
					}
					
					item = (BoardItem)listAdapter.getItem(position);
					reportWriterId = item.ownerId;
					reportTargetId = item.ownerKey;
					reportDialog = new OkCancelDialog(view.getContext());
					reportDialog.setTitle(getResources().getString(R.string.report_title));
					reportDialog.setMessage(getResources().getString(R.string.report_board));
					reportDialog.setOkText(getResources().getString(R.string.report_button));
					reportDialog.setButtonListener(reportListener);
					reportDialog.show();
				}
				longClick = true; 
			}
			return longClick;
		}
	}


	/**
	 * Each switch resets paging and unchecks the report switch. Going to the grid clears the grid
	 * adapter first; going to the list keeps the old rows until the page "0" reply replaces them.
	 * Other view ids return without reloading.
	 */
	private final class ViewModeClickListener implements Button.OnClickListener {

		@Override
		public void onClick(View view) {
			nextPage = "0";
			reportSwitch.setChecked(false);
			switch (view.getId()) {
				case R.id.btnViewList:
					listModeIcon.setImageResource(R.drawable.abe_btn_list_pressed_mtrl);
					gridModeIcon.setImageResource(R.drawable.abe_btn_grid_mtrl);
					listView.setVisibility(View.VISIBLE);
					gridView.setVisibility(View.GONE);
					listRefresh.setVisibility(View.VISIBLE);
					gridRefresh.setVisibility(View.GONE);
					viewMode = 0;
					break;
				case R.id.btnViewGrid:
					listModeIcon.setImageResource(R.drawable.abe_btn_list_mtrl);
					gridModeIcon.setImageResource(R.drawable.abe_btn_grid_pressed_mtrl);
					listView.setVisibility(View.GONE);
					gridView.setVisibility(View.VISIBLE);
					listRefresh.setVisibility(View.GONE);
					gridRefresh.setVisibility(View.VISIBLE);
					gridAdapter.clearItems();
					gridAdapter.notifyDataSetChanged();
					viewMode = 1;
					break;
				default:
					return;
			}

			loadBoard();
		}
	}


	/**
	 * Bolds the switch title while it is checked and redraws the list adapter; the grid adapter is
	 * not notified.
	 */
	private final class ReportSwitchClickListener implements Switch.OnClickListener {

		@Override
		public void onClick(View view) {
			switch (view.getId()) {
				case R.id.switchReport:
					TextView textSwitch = (TextView)main_activity.reportLayout.findViewById(R.id.txtSwitchTitle);
					textSwitch.setTypeface(reportSwitch.isChecked() ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
					listAdapter.notifyDataSetChanged();
					break;
			}

		}
	}

	
	/**
	 * The approve flag takes precedence over the subject flag, and the plain write screen is the
	 * fallback. Request code 100 links the result to onActivityResult.
	 */
	private final class WriteClickListener implements Button.OnClickListener {
		
		@Override
		public void onClick(View view) {
			Intent writeIntent = null;
			if (Statics.approveWriteEnabled) {
				writeIntent = new Intent(getActivity(), board_write_approve_activity.class);
			} else {
				if (Statics.subjectWriteEnabled)
					writeIntent = new Intent(getActivity(), board_write_subject_activity.class);
				else
					writeIntent = new Intent(getActivity(), board_write_activity.class);
			}
			startActivityForResult(writeIntent, 100);
		}
	}
}
