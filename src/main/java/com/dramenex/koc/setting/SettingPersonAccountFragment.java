/*
 * Shows the signed-in member's profile fields and offers rows to edit the profile, change the
 * login or pay password, and log out. Callers pass a member through setMemberWithContext or
 * setMember. A null member starts MemberInfoTask, which fetches the member with the session user
 * id and token, and releaseResources then writes it into the text views. The private context field
 * is set only by setMemberWithContext, and the listeners, the task and releaseResources all use
 * it. Logout clears the session, the views and MainActivity's member before showing the home
 * fragment.
 */
package com.dramenex.koc.setting;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dramenex.koc.MainActivity;
import com.dramenex.koc.R;
import com.dramenex.koc.model.Member;
import com.dramenex.koc.setting.activity.ChangeLoginPwdActivity;
import com.dramenex.koc.setting.activity.ChangePayPwdActivity;
import com.dramenex.koc.setting.activity.EditPersonInfoActivity;
import com.dramenex.koc.utils.AnalyticsHelper;
import com.dramenex.koc.utils.AppUtils;
import com.dramenex.koc.utils.DateUtils2;
import com.dramenex.koc.utils.FormatUtils;
import com.dramenex.koc.utils.LoadingUtils;
import com.dramenex.lib.util.ToastUtil;
import com.dramenex.koc.utils.UserSession;
import com.dramenex.koc.utils.api.DataResult;
import com.dramenex.koc.utils.api.MemberApi;
import com.dramenex.koc.utils.base.BaseFragment;
import com.dramenex.lib.log.LoggerProvider;
import com.dramenex.lib.util.DialogUtil;
import com.dramenex.lib.util.NetworkUtil;

import org.slf4j.Logger;

public class SettingPersonAccountFragment extends BaseFragment {

	private final Logger logger = LoggerProvider.getInstance().getLogger(
			SettingPersonAccountFragment.class);
	private View rootView;
	/**
	 * Shadows the base class context and stays null until setMemberWithContext runs.
	 */
	private Context context;
	private RelativeLayout mRlEditRow;
	private RelativeLayout mRlPayPwdRow;
	private TextView mTvNickName; // 昵称
	private TextView mTvName; // 姓名
	private TextView mTvEMail; // EMail
	private TextView mTvSex;
	private TextView mTvBirth;
	private TextView mTvPhone;
	/**
	 * Member shown in the views. It can be null until setMemberWithContext, a fetch or an edit
	 * result supplies one.
	 */
	private Member mMember;
	private Button mBtnLogout;
	private RelativeLayout mRlLoginPwd;

	private MemberInfoTask memberInfoTask;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView = inflater.inflate(
				R.layout.fragment_setting_personal_account2, container, false);
		initView();
		return rootView;
	}

	/**
	 * setWidget and initListener run before releaseResources, so a member set before the view
	 * existed is written into freshly bound views. loadData then attaches the click handlers.
	 */
	protected void initView() {
		setWidget();
		initListener();
		releaseResources();
		loadData();
	}

	private View.OnClickListener loginPwdListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(context, ChangeLoginPwdActivity.class);
			startActivity(intent);
		}
	};

	private View.OnClickListener payPwdListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			AnalyticsHelper.sendEventRes(getActivity(),
					R.string.ga_category_account,
					R.string.ga_action_change_psw,
					R.string.ga_label_click_to_change_psw, 1L);
			Intent intent = new Intent(context, ChangePayPwdActivity.class);
			startActivity(intent);
		}
	};

	private View.OnClickListener editListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(context, EditPersonInfoActivity.class);
			// The current member goes to the edit screen. Because the activity starts it with
			// request 516, the result arrives at the activity's onActivityResult, not directly at
			// this fragment.
			intent.putExtra("FLAG_ACT_EDIT_PERSON_INFO_MEMBER", mMember);
			getActivity().startActivityForResult(intent,
					516);
		}
	};

	private View.OnClickListener logoutListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			DialogUtil.showAlertDialog(context, R.style.AppTheme, -1, R.string.logout_hinit,
					R.string.affirm, R.string.cancel, logoutClickListener,
					logoutCanceClickListener);
		}
	};

	private DialogInterface.OnClickListener logoutClickListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface arg0, int which) {
			// Order matters: the flag and session are cleared, then the views and MainActivity's
			// member, so SettingFragment.setWidget later reads null; only then is home shown. A
			// host other than MainActivity makes the casts throw.
			arg0.dismiss();
			AppUtils.enabled = false;
			UserSession.clearUserInfo(context);
			// 清空用户个人信息
			clearMemberInfo();
			((MainActivity) getActivity()).setListener(null);

			((MainActivity) getActivity()).showHomeFragment();
		}
	};

	private DialogInterface.OnClickListener logoutCanceClickListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface arg0, int arg1) {
			arg0.dismiss();
		}
	};

	@Override
	protected void initListener() {
		super.initListener();
		mRlEditRow = (RelativeLayout) rootView.findViewById(R.id.mRlEdit);
		mRlPayPwdRow = (RelativeLayout) rootView
				.findViewById(R.id.rlFgSettingPersonInfoChangePayPwd);
		mBtnLogout = (Button) rootView
				.findViewById(R.id.btnLogout_fragmentPersonalAccount);
		mTvNickName = (TextView) rootView
				.findViewById(R.id.tvNickName_fragmentPersonalAccount);
		mTvName = (TextView) rootView
				.findViewById(R.id.tvName_fragmentPersonalAccount);
		mTvEMail = (TextView) rootView
				.findViewById(R.id.tvEMail_fragmentPersonalAccount);
		mTvSex = (TextView) rootView
				.findViewById(R.id.tvSex_fragmentPersonalAccount);
		mTvBirth = (TextView) rootView
				.findViewById(R.id.tvBirthday_fragmentPersonalAccount);
		mTvPhone = (TextView) rootView
				.findViewById(R.id.tvPhone_fragmentPersonalAccount);
		mRlLoginPwd = (RelativeLayout) rootView
				.findViewById(R.id.rlFgSettingPersonalAccountLoginPwd);
	}

	@Override
	protected void loadData() {
		super.loadData();
		mRlEditRow.setOnClickListener(editListener);
		mBtnLogout.setOnClickListener(logoutListener);
		mRlLoginPwd.setOnClickListener(loginPwdListener);
		mRlPayPwdRow.setOnClickListener(payPwdListener);
	}

	@Override
	protected void releaseResources() {
		super.releaseResources();
		logger.debug("set widget");
		// Any exception is printed and the views keep their old text; for example, a member can
		// arrive before onCreateView has bound the views.
		try {
			if (null != mMember) {
				// 显示会员信息
				mTvNickName.setText(mMember.getDisplayName());
				mTvName.setText(mMember.getUserName());
				mTvEMail.setText(mMember.getEmail());
				mTvSex.setText(FormatUtils.getSex(mMember.getGender(),
						context));
				mTvBirth.setText(DateUtils2.formatDate(mMember.getBirthday()));
				// Builds the plus string, the mobile code, a space and the number; a null code or
				// number appears as the text null.
				String mobile = context
						.getString(R.string.plus)
						+ mMember.getMobileCode()
						+ " "
						+ mMember.getMobileNumber();
				mTvPhone.setText(mobile);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void setWidget() {
		super.setWidget();
	}

	/**
	 * Stores both arguments, then fetches the member when it is null or shows it at once
	 * otherwise. The context must be non-null, since both the fetch and the display use it.
	 */
	public void setMemberWithContext(Member member, Context context) {
		this.context = context;
		this.mMember = member;
		if (null == mMember) {
			// 获取MemberInfo
			fetchMemberInfo();
		} else {
			releaseResources();
		}
	}

	private class MemberInfoTask extends
			AsyncTask<String, Void, DataResult> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			LoadingUtils.show(context,
					R.string.setting_title_get_member_info_now);
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected DataResult doInBackground(String... params) {
			DataResult memberResult = null;
			try {
				Log.d("SettingPersonAccFrag", "AnsyMemberInfo>>>");
				publishProgress();
				String userId = params[0];
				String token = params[1];
				memberResult = MemberApi.getMemberInfo(userId, token);

			} catch (Exception e) {
				e.printStackTrace();
			}
			return memberResult;
		}

		@Override
		protected void onPostExecute(final DataResult result) {
			super.onPostExecute(result);
			// A cancelled task never runs this method; onDestroyView dismisses the loading view in
			// that case.
			if (!isCancelled()) {
				LoadingUtils.dismiss();
				if (result != null && result.getStatus() == 1) {
					// 成功
					Log.d("Success", "AnsyMemberInfo>>> result:"
							+ result.getData().toString());
					mMember = result.getData();
					// setMember writes the fetched member into the views through releaseResources.
					setMember(mMember);
				} else {
					Toast.makeText(context,
							context.getString(R.string.system_error),
							Toast.LENGTH_SHORT).show();
					Log.d("SettingPersonAccFrag", "AnsyMemberInfo>>> result:null");
				}
			}
		}
	}

	private void fetchMemberInfo() {
		// network type 3 means no connection
		if (NetworkUtil.getNetworkType(context) == 3) {
			ToastUtil.showToast(context, R.string.insure_your_network_have_open);
		} else {
			// Any earlier task is cancelled whatever its state, so only the latest fetch can
			// update the member.
			if (null != memberInfoTask) {
				memberInfoTask.cancel(true);
				memberInfoTask = null;
			}
			memberInfoTask = new MemberInfoTask();
			String userId = UserSession.getUserId(context);
			String token = UserSession.getToken(context);
			memberInfoTask.execute(userId, token);
		}
	}

	/**
	 * 清空用户信息
	 */
	private void clearMemberInfo() {

		// Only the six text views are blanked; mMember keeps its value.
		mTvPhone.setText("");
		mTvBirth.setText("");
		mTvEMail.setText("");
		mTvSex.setText("");
		mTvName.setText("");
		mTvNickName.setText("");

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The loading view is dismissed only when a fetch task is still referenced.
		if (memberInfoTask != null) {
			memberInfoTask.cancel(true);
			memberInfoTask = null;
			LoadingUtils.dismiss();
		}
	}

	/**
	 * Replaces the member and refreshes the views; a null member leaves the previous text in
	 * place.
	 */
	public void setMember(Member mMember) {
		this.mMember = mMember;
		releaseResources();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// request code of EditPersonInfoActivity
		case 516:
			// Any request 516 result that carries data replaces the member, whatever the result
			// code. A missing extra sets it to null, and the views keep their text.
			if (null != data) {
				mMember = data
						.getParcelableExtra("flag_edit_person_info_2_setting_fragment_memeber");
				setMember(mMember);
			}
			break;
		default:
			break;
		}
	};

	@Override
	public void onPause() {
		super.onPause();
		// The screen name is cleared on pause and set again on resume, so it names this screen
		// only while it is in front.
		AnalyticsHelper.sendScreenName(null);
	}

	@Override
	public void onResume() {
		super.onResume();
		AnalyticsHelper.sendScreenName(getResources().getString(
				R.string.ga_screenname_account));
	}
}
