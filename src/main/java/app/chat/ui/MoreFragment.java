/*
 * Shows the "more" tab: four menu buttons that open the help, billing, profile and settings
 * screens, and an event list filled from the server. onCreateView requests the events through
 * RequestTask. Replies arrive on ServerMessageHandler, which appends one EventItem per event reply
 * and also handles point, broadcast, billing and login replies. Tapping an event acts by its type:
 * a server call, an external link, an in-app web page, or a billing or certification screen.
 * Returning from settings with RESULT_OK reloads the button labels from resources and fetches the
 * list again.
 */
package app.chat.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.tortedex.chat.R;
import com.tortedex.chat.Statics;
import com.tortedex.chat.Staticskw;
import com.tortedex.chat.Staticsu;
import com.tortedex.chat.billing_activity;
import com.tortedex.chat.cert_notice_activity;
import com.tortedex.chat.guide_activity;
import com.tortedex.chat.profile_activity;
import com.tortedex.chat.setting_activity;
import com.tortedex.chat.webview_activity;

public class MoreFragment extends Fragment {
    public ChatListAdapter eventAdapter;
    public ListView eventList;
    public LinearLayout helpButton;
    public LinearLayout billingButton;
    public LinearLayout profileButton;
    public LinearLayout settingButton;
    public ServerMessageHandler serverHandler;

    /**
     * One listener serves all four buttons, chosen by view id.
     */
    public final View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent;

            int id = view.getId();
            switch (id) {
                case R.id.btnHelp:
                    intent = new Intent(getActivity(), guide_activity.class);
                    break;
                case R.id.btnBilling:
                    intent = new Intent(getActivity(), billing_activity.class);
                    // The billing screen receives 0 from this button and 1 from a billing event.
                    intent.putExtra(Staticskw.chatCode219, 0);
                    break;
                case R.id.btnProfile:
                    intent = new Intent(getActivity(), profile_activity.class);
                    break;
                case R.id.btnSetting:
                    intent = new Intent(getActivity(), setting_activity.class);
                    // Settings is started for a result with code 100, which onActivityResult
                    // checks.
                    startActivityForResult(intent, 100);
                    return;
                default:
                    return;
            }

            startActivity(intent);
        }
    };

    // 이벤트 리스트뷰 항목 선택했을 때
    public final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(final AdapterView parent, final View v, final int position, final long id) {
            // Items in this adapter are the EventItems that ServerMessageHandler adds.
            EventItem item = (EventItem) eventAdapter.getItem(position);
            String type = item.type;
            String value = item.value;

            // First type: a server call to serverUrl + value with the user id and token. The
            // loading indicator shown here is dismissed by ServerMessageHandler when the reply
            // arrives.
            if (type.equals(Staticskw.chatCode383)) {
                Statics.showLoading(getActivity());
                RequestTask req = new RequestTask(serverHandler, Statics.serverUrl + value);
                req.addParam(Staticskw.chatCode212, Statics.userId);
                req.addParam(Staticskw.chatCode213, Statics.userToken);
                req.start();

            } else if (type.equals(Staticskw.chatCode384)) {
                // Second type: value is opened as a URI by whichever app handles ACTION_VIEW;
                // startActivity throws if no app does.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(value));
                startActivity(i);

            } else if (type.equals(Staticskw.chatCode385)) {
                // Third type: the in-app web view receives the event title and the value.
                Intent intent = new Intent(getActivity(), webview_activity.class);
                intent.putExtra(Staticskw.chatSlot9, item.title);
                intent.putExtra(Staticskw.chatSlot16, value);
                startActivity(intent);

            } else if (type.equals(Staticskw.chatCode386)) {
                boolean go_billing = false;

                // Within this type, value picks the target. One marker opens billing, another
                // opens the certification notice unless the user is already certified, and
                // anything else shows an update notice.
                if (value.equals(Staticskw.chatCode387)) go_billing = true;
                if (go_billing) {
                    Intent intent = new Intent(getActivity(), billing_activity.class);
                    intent.putExtra(Staticskw.chatCode219, 1);
                    startActivity(intent);
                } else if (value.equals(Staticskw.chatCode389)) {
                    if (Statics.certified) {
                        Statics.showToast(getActivity(), getString(R.string.cert_already_succ));
                        return;
                    } else {
                        Intent intent = new Intent(getActivity(), cert_notice_activity.class);
                        intent.putExtra(Staticskw.chatCode302, Staticskw.chatCode383);
                        startActivity(intent);
                    }
                } else {
                    Statics.showToast(getActivity(), getResources().getString(R.string.etc_update));
                }
            } else {
                // Unknown event types show the same update notice.
                Statics.showToast(getActivity(), getResources().getString(R.string.etc_update));
                return;
            }
        }
    };

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 100:
                if (resultCode == Activity.RESULT_OK) {
                    TextView help = (TextView) helpButton.findViewById(R.id.tvBtnHelp);
                    TextView billing = (TextView) billingButton.findViewById(R.id.tvBtnBilling);
                    TextView profile = (TextView) profileButton.findViewById(R.id.tvBtnProfile);
                    TextView setting = (TextView) settingButton.findViewById(R.id.tvBtnSetting);

                    // Labels are read again from resources so they reflect what the settings
                    // screen changed.
                    help.setText(getResources().getString(R.string.etc_help));
                    billing.setText(getResources().getString(R.string.etc_billing));
                    profile.setText(getResources().getString(R.string.etc_profile));
                    setting.setText(getResources().getString(R.string.etc_setting));

                    // The list is emptied before the refetch because each event reply appends an
                    // item; without clearing, every event would appear twice.
                    eventAdapter.clearItems();
                    eventAdapter.notifyDataSetChanged();

                    // Same request as in onCreateView, sent with no user parameters.
                    RequestTask req = new RequestTask(serverHandler, Statics.serverUrl + Staticsu.endpoint123);
                    req.start();
                }
                break;
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.more_fragment, container, false);

        // The list starts empty and is filled asynchronously by the request at the end of this
        // method.
        eventAdapter = new ChatListAdapter(getActivity(), 2);
        eventList = (ListView) view.findViewById(R.id.event_list);
        eventList.setAdapter(eventAdapter);
        eventList.setOnItemClickListener(itemClickListener);

        helpButton = (LinearLayout) view.findViewById(R.id.btnHelp);
        helpButton.setOnClickListener(buttonClickListener);

        billingButton = (LinearLayout) view.findViewById(R.id.btnBilling);
        billingButton.setOnClickListener(buttonClickListener);

        profileButton = (LinearLayout) view.findViewById(R.id.btnProfile);
        profileButton.setOnClickListener(buttonClickListener);

        settingButton = (LinearLayout) view.findViewById(R.id.btnSetting);
        settingButton.setOnClickListener(buttonClickListener);

        // The handler must exist before the request starts, since the request reports to it.
        serverHandler = new ServerMessageHandler();

        RequestTask req = new RequestTask(serverHandler, Statics.serverUrl + Staticsu.endpoint123);
        req.start();

        return view;
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public final class ServerMessageHandler extends Handler {
        @Override
        public final void handleMessage(final Message msg) {
            // Every reply dismisses the progress dialog, including replies that are then ignored.
            Statics.dismissProgressDialog();

            Bundle data = msg.getData();
            String cmd = data.getString(Staticskw.chatCode202);

            // Replies without a command are dropped.
            if (cmd == null || cmd.length() == 0) return;

            // Once the fragment is detached, getResources would throw, so late replies are
            // dropped.
            if (!isAdded()) return;

            if (cmd.equals(Staticskw.chatCode397)) {
                String icon = data.getString(Staticskw.chatSlot1);
                String title = data.getString(Staticskw.chatSlot9);
                String content = data.getString(Staticskw.chatCode221);
                String type = data.getString(Staticskw.chatCode219);
                String value = data.getString(Staticskw.chatSlot2);

                // Each reply carries one event, so the list grows by one item per reply.
                eventAdapter.items.add(new EventItem(icon, title, content, type, value));
                eventAdapter.notifyDataSetChanged();
            } else if (cmd.equals(Staticskw.chatCode273)) {
                // Points default to "0" when missing; a non-numeric value throws here.
                Statics.points = Integer.parseInt(data.getString(Staticskw.chatCode287, "0"));
            } else if (cmd.equals(Staticskw.chatSlot3)) {
                // Forwards the command as a broadcast on Statics.aroundAction, but only while an
                // activity is attached.
                Intent i = new Intent(Statics.aroundAction);
                i.putExtra(Staticskw.chatCode202, Staticskw.chatSlot3);
                if (getActivity() != null) getActivity().sendBroadcast(i);
            } else {
                if (cmd.equals(Staticskw.chatCode345)) {
                    String resp = data.getString(Staticskw.chatCode287);
                    // A billing reply without text shows no dialog.
                    if (resp == null) return;
                    Statics.showAlertDialog(getActivity(), getResources().getString(R.string.bill_title), resp);
                } else if (cmd.equals(Staticskw.chatCode203)) {
                    String resp = data.getString(Staticskw.chatCode287);

                    // One known response code is replaced by the localized login message; other
                    // texts are shown as received.
                    if (resp != null && resp.equals(Staticskw.chatCode288)) {
                        resp = getResources().getString(R.string.main_toast_login);
                    }

                    Statics.showToast(getActivity(), resp);
                }
            }
        }
    }
}
