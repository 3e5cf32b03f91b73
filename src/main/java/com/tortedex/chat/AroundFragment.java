/*
 * Shows nearby users as a list or a grid, fetched from the server one cursor page at a time.
 * reload() sends the current filters, view mode, cursor and location through a RequestTask, whose
 * replies arrive at AroundHandler. Each per-user reply is buffered in items, and a closing reply
 * moves the buffer into the active adapter and stores the next cursor, where "-1" means there are
 * no more pages. An AroundReceiver, registered in onCreateView and unregistered in onDestroyView,
 * handles broadcasts that append users, update the cursor or open a report dialog. The filter and
 * view-mode fields are static, so they outlive a recreated fragment.
 */
package com.tortedex.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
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

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import app.chat.ui.ChatDbHelper;
import app.chat.ui.FooterUserListAdapter;
import app.chat.ui.NearUser;
import app.chat.ui.RequestTask;
import app.chat.ui.UserListAdapter;

public class AroundFragment extends Fragment {
  public Button allButton;
  public Button manButton;
  public Button girlButton;
  public Button timeButton;
  /**
   * -100 is the starting value only; onCreateView replaces any value below -1 using Statics.sex.
   * The sex buttons set -1 for all, 0 for man and 1 for girl.
   */
  public static int sexFilter = -100; //-100, -1, 0, 1
  /**
   * Toggled by the time button; only when it is 1 does the handler keep each user's time field.
   */
  public static int timeFilter = 0; //0, 1
  public static int viewMode = 0; // 0 : List Mode, 1 : Grid Mode
  public ImageView listIcon;
  public ImageView gridIcon;
  public Switch reportSwitch;
  public ListView nearList;
  public GridView gridView;
  public UserListAdapter listAdapter;
  public FooterUserListAdapter gridAdapter;
  public View footerView; // near_list 확장용 footer View
  public Button gridMoreButton; // 더 보기 버튼
  /**
   * Set by the page-end handling when the cursor is not "-1", and read by the grid scroll listener
   * to decide whether the more button may appear.
   */
  public boolean hasMore; // 더 읽어야 되는지 여부 (gridMode)
  public SwipeRefreshLayout listRefresh; // Swipe 새로고침
  public SwipeRefreshLayout gridRefresh;

  // near 서버에으로부터 넘어온 데이터를 임시로 저장 (핸들러 오브젝트).
  public ArrayList items;

  public AroundHandler messageHandler;
  public OkCancelDialog reportDialog;
  /**
   * Set from the "near_report" broadcast before the dialog opens; used as the report target and,
   * on success, to find the row to remove and record.
   */
  public String reportTargetId = "";

  /**
   * "0" asks for the first page and makes the page-end message replace the adapter contents rather
   * than append; the value the server returns is sent with the next reload, and "-1" marks the
   * last page.
   */
  public String cursor = "0";

  public final reportDialogClickListener dialogListener = new reportDialogClickListener();

  private class reportDialogClickListener implements OkCancelDialog.ButtonListener{

    @Override
    public void onButtonClick(View v) {
      // Any button other than OK only closes the dialog.
      if (v.getId() != R.id.btnDlgOkCancelOk) {
        reportDialog.dismiss();
        return;
      }
      Statics.showLoading(getActivity());
      String encoded;
      encoded = null;
      try {
        // The nickname is URL-encoded before it is sent; an UnsupportedEncodingException leaves
        // encoded null, so no report request is sent, but the dialog still closes.
        encoded = URLEncoder.encode(Statics.nickName, Staticskw.chatCode392);
      }
      catch (UnsupportedEncodingException ex) {
        ex.printStackTrace();
      }
      if (encoded != null) {
          RequestTask rt;
          // The reply comes back to messageHandler and is handled by the chatCode325 branch, which
          // removes the reported user on success.
          rt = new RequestTask(messageHandler, Statics.serverUrl + Staticsu.endpoint131);
          rt.addParam(Staticskw.chatCode212, Statics.userId);
          rt.addParam(Staticskw.chatCode213, Statics.userToken);
          rt.addParam(Staticskw.chatCode270, encoded);
          rt.addParam(Staticskw.chatCode302, "2");
          rt.addParam(Staticskw.chatCode314, reportTargetId);
          rt.addParam(Staticskw.chatCode315, Staticskw.chatCode370);
          rt.start();
      }
      reportDialog.dismiss();
    }
  }

  private class SubFilterClickListener implements View.OnClickListener {
    public SubFilterClickListener() {
      super();
    }

    public void onClick(View view) {
      // Reset first so the reload after a filter change fetches the first page and replaces the
      // list instead of appending.
      cursor = "0";
      // The time button toggles on its own, while the three sex buttons are exclusive: all are
      // cleared and only the tapped one is reselected.
      if (view.getId() == R.id.btnNearSubTime) {
        if (timeFilter == 0) {
          timeFilter = 1;
          timeButton.setSelected(true);
        } else {
          timeFilter = 0;
          timeButton.setSelected(false);
        }
      } else {
        allButton.setSelected(false);
        manButton.setSelected(false);
        girlButton.setSelected(false);
        switch (view.getId()) {
          case R.id.btnNearSubAll:
            allButton.setSelected(true);
            sexFilter = -1;
            break;
          case R.id.btnNearSubMan:
            manButton.setSelected(true);
            sexFilter = 0;
            break;
          case R.id.btnNearSubGirl:
            girlButton.setSelected(true);
            sexFilter = 1;
            break;
          default: {
            // An unknown view returns without reloading, although the cursor has already been
            // reset.
            return;
          }
        }
      }
      reload();
    }
  }

  private class ViewModeClickListener implements View.OnClickListener {
    public ViewModeClickListener() {
      super();
    }

    public void onClick(View view) {
      // Changing the mode restarts paging and unchecks the report switch; the reload then fills
      // the newly shown adapter.
      cursor = "0";
      reportSwitch.setChecked(false);
      switch(view.getId()){
        case R.id.btnViewList:
          viewMode = 0;
          listIcon.setImageResource(R.drawable.abe_btn_list_pressed_mtrl);
          gridIcon.setImageResource(R.drawable.abe_btn_grid_mtrl);
          nearList.setVisibility(View.VISIBLE);
          gridView.setVisibility(View.GONE);
          listRefresh.setVisibility(View.VISIBLE);
          gridRefresh.setVisibility(View.GONE);
          break;
        case R.id.btnViewGrid:
          viewMode = 1;
          listIcon.setImageResource(R.drawable.abe_btn_list_mtrl);
          gridIcon.setImageResource(R.drawable.abe_btn_grid_pressed_mtrl);
          nearList.setVisibility(View.GONE);
          gridView.setVisibility(View.VISIBLE);
          listRefresh.setVisibility(View.GONE);
          gridRefresh.setVisibility(View.VISIBLE);
          break;
        default:
          return;
      }
      reload();
    }
  }

    private class ReportSwitchClickListener implements View.OnClickListener {
        public ReportSwitchClickListener() {
            super();
        }

        public void onClick(View view) {
            // Bolds the switch title while the switch is checked; only the list adapter is
            // refreshed, not the grid adapter.
            if (view.getId() == R.id.switchReport) {
                TextView advanceText = (TextView) main_activity.reportLayout.findViewById(R.id.txtSwitchTitle);
                if (reportSwitch.isChecked()) {
                    advanceText.setTypeface(Typeface.DEFAULT_BOLD);
                } else {
                    advanceText.setTypeface(Typeface.DEFAULT);
                }
                listAdapter.notifyDataSetChanged();
            }
        }
    }

  private class ItemClickListener implements AdapterView.OnItemClickListener {
    public ItemClickListener() {
      super();
    }

    public void onItemClick(AdapterView<?> adapterView, View view, int id_arg, long id) {
        // footer(-1) 클릭 시 다시 읽음.
        if (id == -1) {
            reload();
            return;
        }
    }
  }

  public final class AroundHandler extends Handler {
    public void handleMessage(Message message) {
      Bundle bd = message.getData();
      String what = bd.getString(Staticskw.chatCode202);
      // Checks run in order: an empty action is dropped, then replies that arrive after the
      // fragment is detached are dropped, because getActivity and getResources need an attached
      // fragment. Next, Statics.handleActivityAction may consume shared actions.
      if (what.length() == 0) {
        return;
      }
      if (!isAdded()) {
        return;
      }
      if (Statics.handleActivityAction(getActivity(), what, bd)) {
        return;
      }
      // One message per user; users already recorded as reported in the local database are
      // skipped, which ties to ensureReportRow in the report-success branch.
      if (what.equals(Staticskw.chatCode320)) {
        String id = bd.getString(Staticskw.chatCode212);
        // 신고된 게시물 검사.
        ChatDbHelper _helper = new ChatDbHelper(getContext());
        // Integer.valueOf throws NumberFormatException if the id is not numeric.
        if (_helper.hasReportRow(Integer.valueOf(id), Staticskw.chatCode370)) {
          _helper.close();
          return;
        }
        _helper.close();
        // 여기서 near 정보를 만들어내야 한다.
        NearUser _user = new NearUser();
        _user.userId = id;
        _user.todaySubject = bd.getString(Staticskw.chatCode371);
        _user.isMe = false;
        _user.state = bd.getString(Staticskw.chatCode221);
        // parseInt throws NumberFormatException if age, sex or distance is missing or not numeric,
        // so that user is never added.
        _user.age = Integer.parseInt(bd.getString(Staticskw.chatCode216));
        _user.sex = Integer.parseInt(bd.getString(Staticskw.chatCode215));
        _user.distance = Integer.parseInt(bd.getString(Staticskw.chatCode321));
        _user.photoPath = bd.getString(Staticskw.chatCode275);
        _user.nickname = bd.getString(Staticskw.chatCode270);
        _user.time = (timeFilter == 1) ? bd.getString(Staticskw.chatCode305) : "";
        String ac = bd.getString("album_count");
        // The album count and certified flag are optional and default to 0.
        _user.albumCount = (ac != null) ? Integer.parseInt(ac) : 0;
        // The getString default of "0" covers a missing certified flag.
        _user.certified = Integer.parseInt(bd.getString(Staticskw.chatCode372, "0"));
        items.add(_user);
      }
      else if (what.equals(Staticskw.chatCode322)) {
        // 이전 커서가 0이 아니면 기존 목록에 이어 붙인다.
        boolean needPause = !(cursor.equals("0"));
        // The cursor is replaced from the reply before the footer and hasMore checks, so they see
        // the next page's cursor.
        cursor = bd.getString(Staticskw.chatCode287);
        if (viewMode == 0) {
          if (!needPause) {
            listAdapter.items.clear();
          }
          listAdapter.items.addAll(items);
          if (cursor.equals("-1")) {
              nearList.removeFooterView(footerView);
          } else {
              // The count check keeps the footer from being added twice when several pages arrive
              // in a row.
              if (nearList.getFooterViewsCount() <= 0) {
                  nearList.addFooterView(footerView, (-1L), true);
              }
          }
            listAdapter.notifyDataSetChanged();
        }
        else {
          // The grid has no footer; hasMore instead lets the scroll listener show the more button.
          gridAdapter.footerView = null;
          hasMore = false;
          if (!needPause) {
            gridAdapter.items.clear();
          }
          gridAdapter.items.addAll(items);
          if (!cursor.equals("-1")) {
            hasMore = true;
          }
          gridAdapter.notifyDataSetChanged();
        }
          // Spinners are stopped whichever mode is active, since either refresh layout may have
          // started this load.
          if (listRefresh != null && listRefresh.isRefreshing()) {
              listRefresh.setRefreshing(false);
          }
          if (gridRefresh != null && gridRefresh.isRefreshing()) {
              gridRefresh.setRefreshing(false);
          }
        Statics.dismissProgressDialog();
      }
      else if(!what.equals(Staticskw.chatCode373)) {
        if (what.equals(Staticskw.chatCode325)) {
          Statics.dismissProgressDialog();
          // A status of chatCode327 means success; any other status shows the failure toast.
          if (bd.getString(Staticskw.chatCode287).equals(Staticskw.chatCode327)) {
            final String msg = getResources().getString(R.string.report_ok);
            Statics.showToast(getActivity(), msg);
            // Only the first row with the target id is removed, and only from the adapter of the
            // current mode.
            boolean isFind = false;
            if (viewMode == 0) {
              for (int i=0; i<listAdapter.items.size(); i++) {
                if (reportTargetId.equals(((NearUser) listAdapter.items.get(i)).userId)) {
                  listAdapter.items.remove(i);
                  isFind = true;
                  break;
                }
              }
              if (isFind) {
                listAdapter.notifyDataSetChanged();
              }
            } else {
              for (int i=0; i<gridAdapter.items.size(); i++) {
                if (reportTargetId.equals(((NearUser) gridAdapter.items.get(i)).userId)) {
                  gridAdapter.items.remove(i);
                  isFind = true;
                  break;
                }
              }
              if (isFind) {
                gridAdapter.notifyDataSetChanged();
              }
            }
              ChatDbHelper _helper = new ChatDbHelper(getContext());
              // Recording the report locally makes later per-user messages for this id be skipped.
              _helper.ensureReportRow(Integer.valueOf(reportTargetId), Staticskw.chatCode370);
              _helper.close();
              return;
          }
          else { // 실패
            final String msg = getResources().getString(R.string.chat_report_fail);
              Statics.showToast(getActivity(), msg);
          }
        }
        else if(!what.equals(Staticskw.chatCode326)) {
          // 오류는 화면에 보임.
          if (what.equals(Staticskw.chatCode203)) {
            Statics.dismissProgressDialog();
              String msg = bd.getString(Staticskw.chatCode287);
              if (msg.equals(Staticskw.chatCode288)) {
                  msg = getResources().getString(R.string.main_toast_login);
              }
              Statics.showToast(getActivity(), msg);
              if (listRefresh != null && listRefresh.isRefreshing()) {
                  listRefresh.setRefreshing(false);
              }
              if (gridRefresh != null && gridRefresh.isRefreshing()) {
                  gridRefresh.setRefreshing(false);
              }
          }
            else {
              // Any other action is ignored.
              return;
          }
        }
      }
    }
  }

  private class AroundReceiver extends BroadcastReceiver {
    public AroundReceiver() {
      super();
    }

    /**
     * The second id extra is read under the key chatCode293 followed by "2". Three kinds of
     * broadcast are acted on: chatCode374 appends one user, chatCode322 ends a batch, and
     * "near_report" opens the report dialog.
     */
    public void onReceive(Context context, Intent intent) {
      String type = intent.getExtras().getString(Staticskw.chatCode202);
      String info = intent.getExtras().getString(Staticskw.chatCode293);
      String tid = intent.getExtras().getString(Staticskw.chatCode293 + "2");
      if(!type.equals(Staticskw.chatCode374)) {
        // Mirrors the handler's page-end branch but never clears or fills adapter items, because
        // the users came through this receiver directly.
        if (type.equals(Staticskw.chatCode322)) {// 끄읕
          cursor = info;
          if (viewMode == 0) {
              if (cursor.equals("-1")) {
                  nearList.removeFooterView(footerView);
              } else {
                  if (nearList.getFooterViewsCount() <= 0) {
                      nearList.addFooterView(footerView, (-1L), true);
                  }
              }
            listAdapter.notifyDataSetChanged();
          }
          else {
            gridAdapter.footerView = null;
            hasMore = false;
            if (!cursor.equals("-1")) {
              hasMore = true;
            }
            gridAdapter.notifyDataSetChanged();
          }
          Statics.dismissProgressDialog();
        }
        else if(type.equals("near_report")) { // report click
          // Any dialog still showing is closed first, so only one report dialog is open at a time.
          if (reportDialog != null && reportDialog.isShowing()) {
            reportDialog.dismiss();
          }
          reportTargetId = tid;
          reportDialog = new OkCancelDialog(getContext());
          reportDialog.setTitle(getResources().getString(R.string.report_title));
          reportDialog.setMessage(getResources().getString(R.string.report_board));
          reportDialog.setOkText(getResources().getString(R.string.report_button));
          reportDialog.setButtonListener(dialogListener);
          reportDialog.show();
        }
      }
      else { // item 추가됨.
        // Fields are space-separated: id, age, sex, distance, nickname, subject, a flag, then
        // state. Tokens from the ninth on are rejoined into state, so "7 30 1 500 nick hi x at the
        // park" gives the state "at the park". Nickname and subject cannot hold spaces, and
        // messages with fewer than 8 tokens are ignored.
        String[] infos = info.split(" ");
        if (infos.length>=8) {
          String userid = infos[0];
          int age = Integer.parseInt(infos[1]); // int 변환
          int sex = Integer.parseInt(infos[2]);
          int distance = Integer.parseInt(infos[3]);
          String nickname = infos[4];
          String todaySubject = infos[5];
          boolean isme = Boolean.getBoolean(infos[6]);
          String state = infos[7];
          for (int i=8; i<infos.length; i++) {
            state += " " + infos[i];
          }
          NearUser _user = new NearUser();
          _user.userId = userid;
          _user.todaySubject = todaySubject;
          // isMe is derived by comparing the id with the signed-in user id.
          _user.isMe = userid.equals(Statics.userId);
          _user.state = state;
          _user.age = age;
          _user.sex = sex;
          _user.distance = distance;
          _user.detail = "";
          _user.nickname = nickname;
          _user.albumCount = 0;
          // No notifyDataSetChanged here; the chatCode322 broadcast that ends the batch refreshes
          // the adapter.
          if (viewMode == 0) {
            listAdapter.items.add(_user);
          } else {
            gridAdapter.items.add(_user);
          }
        }
      }
    }
  }

    /**
     * Callers set cursor first: "0" for a fresh list, or leave it unchanged to fetch the next
     * page. The buffer is cleared, the more button is hidden and hasMore is reset, so stale paging
     * state cannot show while the request runs.
     */
    final public void reload() {
        items.clear();
        int count = 0;
        if (listRefresh != null) {
          count += listRefresh.isRefreshing() ? 1 : 0; // 돌아가면 1, 정지면 0
        }
        if (gridRefresh != null) {
            count += gridRefresh.isRefreshing() ? 1 : 0;
        }
        // Example: a swipe on the list makes count 1, so the loading dialog is skipped because the
        // refresh spinner already shows progress.
        if (count == 0) {
            // 새고로침 이벤트가 아닐 때만 로딩창.
            Statics.showLoading(getActivity());
        }
        hasMore = false;
        if (gridMoreButton.getVisibility() != View.GONE) {
            gridMoreButton.setVisibility(View.GONE);
        }
        RequestTask rt;
        rt = new RequestTask(messageHandler, Statics.serverUrl + Staticsu.endpoint121);
        rt.addParam(Staticskw.chatCode212, Statics.userId);
        rt.addParam(Staticskw.chatCode213, Statics.userToken);
        rt.addParam(Staticskw.chatCode317, String.valueOf(viewMode));
        rt.addParam("list_sex", String.valueOf(sexFilter));
        rt.addParam("list_time", String.valueOf(timeFilter));
        // The cursor is sent as stored.
        rt.addParam(Staticskw.chatCode319, String.valueOf(cursor));
        rt.addParam(Staticskw.chatCode223, String.valueOf(Statics.latitude));
        rt.addParam(Staticskw.chatCode224, String.valueOf(Statics.longitude));
        // The level parameter is sent only for users at level 5 or above.
        if (Statics.userLevel >= 5) {
            rt.addParam(Staticskw.chatCode313, String.valueOf(Statics.userLevel));
        }
        rt.start();
    }

  public final ViewModeClickListener viewModeListener = new ViewModeClickListener();
  public final ReportSwitchClickListener reportSwitchListener = new ReportSwitchClickListener();
  public final SubFilterClickListener subFilterListener = new SubFilterClickListener();
  public final ItemClickListener itemClickListener = new ItemClickListener();
  public final AroundReceiver reportReceiver = new AroundReceiver();

  /**
   * Order matters: items and messageHandler must exist before reload() at the end, because the
   * replies go into both. The receiver is registered here and must be unregistered in
   * onDestroyView.
   */
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View _view = inflater.inflate(R.layout.around_fragment, container, false);
    // 서브타이틀 객체
    allButton = (Button) _view.findViewById(R.id.btnNearSubAll);
    manButton = (Button) _view.findViewById(R.id.btnNearSubMan);
    girlButton = (Button) _view.findViewById(R.id.btnNearSubGirl);
    timeButton = (Button) _view.findViewById(R.id.btnNearSubTime);
    // 서브타이틀 리스너 설정.
    allButton.setOnClickListener(subFilterListener);
    manButton.setOnClickListener(subFilterListener);
    girlButton.setOnClickListener(subFilterListener);
    timeButton.setOnClickListener(subFilterListener);
    // 서비타이틀 초기 선택값 메소드.
    allButton.setSelected(false);
    manButton.setSelected(false);
    girlButton.setSelected(false);
    // Only the starting value -100 is below -1, so this runs once per process. Statics.sex 0 gives
    // 1, 1 or 2 give 0, and any other value gives -1.
    if (sexFilter < -1) {
      switch (Statics.sex) {
        case 0:
          sexFilter = 1;
          break;
        case 1:
        case 2:
          sexFilter = 0;
          break;
        default:
          sexFilter = -1;
      }
    }
    // Any sexFilter other than 0 or 1 selects the all button.
    Button _button = allButton;
    if (sexFilter == 0) {
      _button = manButton;
    } else if (sexFilter == 1) {
      _button = girlButton;
    }
    _button.setSelected(true);
    if (timeFilter == 1) {
      timeButton.setSelected(true);
    } else {
      timeButton.setSelected(false);
    }
    // 상단 리스트 객체 생성.
    listIcon = main_activity.viewListButton;
    gridIcon = main_activity.viewGridButton;
    reportSwitch = main_activity.reportSwitch;
    // 리스너 설정.
    listIcon.setOnClickListener(viewModeListener);
    gridIcon.setOnClickListener(viewModeListener);
    reportSwitch.setOnClickListener(reportSwitchListener);
    // 리스트 이미지 지정.
    if (viewMode == 0) { // LIST 모드
      listIcon.setImageResource(R.drawable.abe_btn_list_pressed_mtrl);
      gridIcon.setImageResource(R.drawable.abe_btn_grid_mtrl);
    } else { // GRID 모드
      listIcon.setImageResource(R.drawable.abe_btn_list_mtrl);
      gridIcon.setImageResource(R.drawable.abe_btn_grid_pressed_mtrl);
    }

    gridMoreButton = (Button) _view.findViewById(R.id.btnNearGridMore);
    gridMoreButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        reload();
      }
    });

    // 게시물 리스트 객체 생성.
    nearList = (ListView)_view.findViewById(R.id.near_list);
    listAdapter = new UserListAdapter(getActivity());
    // The footer is inflated once and is then added or removed as pages arrive.
    footerView = getActivity().getLayoutInflater().inflate(R.layout.abe_list_view_footer, null);
    nearList.setAdapter(listAdapter);
    nearList.setOnItemClickListener(itemClickListener);
    nearList.setSelector(R.drawable.abe_selector_none_mtrl);

    gridView = (GridView)_view.findViewById(R.id.near_grid);
    gridAdapter = new FooterUserListAdapter(getActivity());
    gridView.setAdapter(gridAdapter);
    gridView.setOnItemClickListener(itemClickListener);
    hasMore = false;
    gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(AbsListView view, int scrollState) {

      }

      @Override
      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Example: with 12 items, firstVisibleItem 6 and 6 visible, 6 + 6 equals 12, so the button
        // shows only if hasMore is true.
        if ((firstVisibleItem + visibleItemCount) == totalItemCount && hasMore) {
          gridMoreButton.setVisibility(View.VISIBLE);
        } else {
          if (gridMoreButton.getVisibility() != View.GONE) {
            gridMoreButton.setVisibility(View.GONE);
          }
        }
      }
    });
    gridView.setSelector(R.drawable.abe_selector_none_mtrl);
    gridMoreButton.setVisibility(View.GONE);

    // Must be created before reload() below, since reload() clears it.
    items = new ArrayList<NearUser>(); // 임시 데이터 공간

    listRefresh = (SwipeRefreshLayout) _view.findViewById(R.id.refreshListLayout);
    listRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
        // A swipe always restarts from the first page.
        cursor = "0";
        reload();
      }
    });
    gridRefresh = (SwipeRefreshLayout) _view.findViewById(R.id.refreshGridLayout);
    gridRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
        cursor = "0";
        reload();
      }
    });

    if (viewMode == 0) {
      nearList.setVisibility(View.VISIBLE);
      gridView.setVisibility(View.GONE);
      listRefresh.setVisibility(View.VISIBLE);
      gridRefresh.setVisibility(View.GONE);
    } else {
      nearList.setVisibility(View.GONE);
      gridView.setVisibility(View.VISIBLE);
      listRefresh.setVisibility(View.GONE);
      gridRefresh.setVisibility(View.VISIBLE);
    }

    // 핸들러 생성.
    messageHandler = new AroundHandler();
    // The receiver is registered as not exported, so it gets only broadcasts from this app.
    ContextCompat.registerReceiver(getActivity(), reportReceiver,
            new IntentFilter(Statics.aroundAction), ContextCompat.RECEIVER_NOT_EXPORTED);
    // The first page is loaded as soon as the view is built.
    cursor = "0";
    reload();
    return _view;
  }

  public void onActivityCreated( Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

  }

  public void onStart() {
    super.onStart();

  }

  public void onResume() {
    super.onResume();

  }

  public void onPause() {
    super.onPause();

  }

  public void onDestroyView() {
    // 리시버 해제.
    getActivity().unregisterReceiver(reportReceiver);
    super.onDestroyView();
  }

}
