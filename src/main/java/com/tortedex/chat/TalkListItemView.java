package com.tortedex.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import app.chat.ui.ChatIndexInfo;

/**
 * 톡 승인 선택 화면에서 사용되는 리스트 항목 뷰를 관리한다.
 */
public final class TalkListItemView extends LinearLayout {

	public final Context context;
	public ChatIndexInfo data;

	public final RadioButton selectedRadio;
	public final TextView stateText;
	public final TextView contentText;
	public final Button   deleteButton;		// 삭제 버튼

	public final selection_spinner subjectSpinner;		// 톡 선택 시 드롭다운 리스트
	public final Button subjectButton;			// subjectSpinner와 바인딩되는 버튼
	public Boolean subjectSelected = false;	// 사용자가 글 작성에 행위에 드롭다운을 선택했는지, 아니면 단순 spinner 클릭 스트리밍 인지 구분하기 위해서 사용한다.
	
	public ItemActionListener itemClickListener;
	
	public OkCancelDialog deleteDialog;		// 삭제할 때 확인을 위해서 현재 항목의 LastIndex 값을 저장할 목적으로 사용한다.
	
	public interface ItemActionListener {
		// 버튼이 클릭됐을 때 리스트 뷰의 인덱스 값을 전달한다.
		void onItemAction(View view, String action, String index);
	}
	
	public void setItemClickListener(ItemActionListener listener) {
		itemClickListener = listener;
	}

	/**
	 * 지정한 데이터를 리스트 항목에 지정한다.
	 */
	public void setData(final ChatIndexInfo info) {
		data = info;
		subjectSelected = false;
		
		if (data.lastIndex.equals("0")) {
			subjectSpinner.setVisibility(View.VISIBLE);
			subjectButton.setVisibility(View.VISIBLE);
			
			String[] tempSubjects = new String[Statics.stringCache.size()];
			for (int inx = 0; inx < tempSubjects.length; inx++) {
				tempSubjects[inx] = Statics.stringCache.get(String.valueOf(inx));
			}
			
			ArrayAdapter<String> subjectAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, tempSubjects);
			subjectAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_1item);
			subjectSpinner.setAdapter(subjectAdapter);
			subjectSpinner.setOnItemSelectedListener(spinnerListener);

			contentText.setText(getResources().getString(R.string.boardwrite_select_title));
			contentText.setTextColor(getResources().getColor(R.color.color_black));
			stateText.setVisibility(View.GONE);
			deleteButton.setVisibility(View.GONE);
		}
		else {
			subjectSpinner.setVisibility(View.GONE);
			subjectButton.setVisibility(View.GONE);
			
			stateText.setVisibility(View.VISIBLE);
			deleteButton.setVisibility(View.VISIBLE);
			
			contentText.setText(info.label);
			
			if (info.count == 1) {		// 승인됐음을 표시
				stateText.setText(getResources().getString(R.string.talk_approve_success));
				stateText.setTextColor(getResources().getColor(R.color.color_text_blue));
				contentText.setTextColor(getResources().getColor(R.color.color_text_gray));
			}
			else if (info.count == 2) {		// 거부됐음을 표시
				stateText.setText(getResources().getString(R.string.talk_approve_reject));
				stateText.setTextColor(getResources().getColor(R.color.color_red));
				contentText.setTextColor(getResources().getColor(R.color.color_text_light));
			}
			else {					// 대기 상태를 표시
				stateText.setText(getResources().getString(R.string.talk_approve_wait));
				stateText.setTextColor(getResources().getColor(R.color.color_dark_green));
				contentText.setTextColor(getResources().getColor(R.color.color_text_light));
			}
		}
		
		// 항목 클릭에 대한 이벤트 리스너 처리
		View.OnClickListener selectClick = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (info.lastIndex.equals("0")) {	// 주제선택
					if (itemClickListener != null) {
						selectedRadio.setChecked(true);
						itemClickListener.onItemAction(selectedRadio, "s", info.lastIndex);
					}
					subjectSelected = true;			// 입력항입을 표시 - 삭제버튼 등에는 이 조건이 성립되지 않아야 함
					subjectSpinner.performClick();
				}
				else if (info.count == 1) {		// 승인된 항목만 선택 처리
					if (itemClickListener != null) {
						selectedRadio.setChecked(true);
						itemClickListener.onItemAction(selectedRadio, "s", info.lastIndex);
					}
				}
				else {
					selectedRadio.setChecked(false);		// 선택되지 않은 라디오 버튼은 선택 해제되도록 한다.
				}
			}
		};
		selectedRadio.setOnClickListener(selectClick);
		
		// 삭제 클릭에 대한 이벤트 리스너 처리
		deleteButton.setOnClickListener(new TalkDeleteClickListener(this, info));
		
		// subjectButton 바인딩 spinner 처리용
		subjectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				subjectSelected = true;			// 입력항목입을 표시 - 삭제버튼 등에는 이 조건이 성립되지 않아야 함
				subjectSpinner.performClick();
				if (itemClickListener != null) {
					selectedRadio.setChecked(true);		// 항목 전체를 대상으로 선택 버튼의 선택 상태를 지원하기 위해서 이 코드를 유지한다.
					itemClickListener.onItemAction(selectedRadio, "s", info.lastIndex);
				}
			}
		});
	}
	
	public void setSelectedIndex(int selectedIndex) {
		boolean isSelectChecked = false;
		if (data.lastIndex.equals(String.valueOf(selectedIndex))) {
			isSelectChecked = true;
		}
		selectedRadio.setChecked(isSelectChecked);
	}

	public void setTalkSubjectIndex(int talkSubjectIndex) {
		if (data.lastIndex.equals("0") && talkSubjectIndex > -1) {
			subjectSpinner.setSelection(talkSubjectIndex);
			subjectButton.setText(subjectSpinner.getSelectedItem().toString());
		}
		else {
			subjectSpinner.setSelection(0);
			subjectButton.setText(getResources().getString(R.string.boardwrite_select_talk));
		}
	}
	
	public final AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			switch (parent.getId()) {
				case R.id.sp_talk_list:
					if (subjectSelected) {			// 사용자가 클릭을 한 경우에만 반응한다.
						int index = subjectSpinner.getSelectedItemPosition();
						String selection = subjectSpinner.getSelectedItem().toString();
						subjectButton.setText(selection);
						if (itemClickListener != null) {
							itemClickListener.onItemAction(selectedRadio, "t", String.valueOf(index));
						}
					}
					break;
					
				default:
					break;
			}
		}
		
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			
		}
	};
	
	/**
	 * 생성자
	 */
	public TalkListItemView(Context context, ChatIndexInfo info) {
		super(context);
		this.context = context;

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View itemView = inflater.inflate(R.layout.approve_talk_list_view, this, true);
		
		selectedRadio = (RadioButton) itemView.findViewById(R.id.rbtn_selected);
		stateText = (TextView) itemView.findViewById(R.id.tv_state);
		contentText = (TextView) itemView.findViewById(R.id.tv_content);
		deleteButton = (Button) itemView.findViewById(R.id.btn_delete);

		subjectSpinner = (selection_spinner) itemView.findViewById(R.id.sp_talk_list);
		subjectButton = (Button) itemView.findViewById(R.id.btn_talk_selected);
		
		setData(info);
	}
}
