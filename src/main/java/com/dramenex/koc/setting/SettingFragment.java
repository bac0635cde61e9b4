/*
 * Hosts a two-tab settings pager (account and about), a refresh button that re-fetches the member,
 * and a button that opens the QR screen. onCreateView inflates the layout, then runs initListener,
 * setWidget, loadData and initData in that order. Those steps find the views, build the pager from
 * the member MainActivity holds, attach listeners and report index 0 to the host. mMember is
 * replaced by MemberInfoTask or by an edit result, and notifyMemberChanged then pushes it to the
 * account tab and back to MainActivity. onFragmentPage stacks a detail fragment over this one, and
 * onDestroyView cancels tasks and removes child fragments.
 */
package com.dramenex.koc.setting;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.dramenex.koc.MainActivity;
import com.dramenex.koc.R;
import com.dramenex.koc.adapter.SettingsTabPagerAdapter;
import com.dramenex.koc.callback.FragmentIndexListener;
import com.dramenex.koc.callback.FragmentPageListener;
import com.dramenex.koc.model.Member;
import com.dramenex.koc.setting.activity.QRCodeActivity;
import com.dramenex.koc.utils.AppUtils;
import com.dramenex.koc.utils.DialogUtils;
import com.dramenex.koc.utils.LoadingUtils;
import com.dramenex.koc.utils.UserSession;
import com.dramenex.koc.utils.api.DataResult;
import com.dramenex.koc.utils.api.ErrorInfo;
import com.dramenex.koc.utils.api.MemberApi;
import com.dramenex.koc.utils.base.BaseFragment;
import com.dramenex.lib.util.NetworkUtil;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.List;

public class SettingFragment extends BaseFragment implements
		FragmentPageListener {

	private ViewPager mViewPager;
	private ImageView mRefresh;
	private ImageView mPersonalQR;
	private TabPageIndicator mIndicator;
	private List<String> settingTitles = new ArrayList<>();
	/**
	 * Member behind the account tab. setWidget reads it from MainActivity, and a refresh or an
	 * edit result replaces it, after which notifyMemberChanged passes it on.
	 */
	private Member mMember;
	private FragmentIndexListener indexListener;
	/**
	 * Fetch started by the refresh button, kept so that a later click or onDestroyView can cancel
	 * it.
	 */
	private MemberInfoTask task;
	private UploadPhotoTask mUploadPhotoTask;
	private View rootView;
	/**
	 * Error dialog now showing. While it is non-null, showErrorDialog opens no other dialog until
	 * dismissClickListener clears it.
	 */
	private Dialog progressDialog;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_settings, container,false);
		initView();
		return rootView;
	}

	/**
	 * Order matters: initListener looks up the views that setWidget and loadData use, so calling
	 * either of them first would dereference null fields.
	 */
	protected void initView() {
		initListener();
		setWidget();
		loadData();
		initData();
	}

	@Override
	protected void initListener() {
		super.initListener();
		mIndicator = (TabPageIndicator) rootView
				.findViewById(R.id.mIndicator);
		mViewPager = (ViewPager) rootView.findViewById(R.id.mViewPager);
		mRefresh=(ImageView)rootView.findViewById(R.id.mIvRefresh);
		mPersonalQR=(ImageView)rootView.findViewById(R.id.mIvPersonalQR);
	}

	@Override
	protected void loadData() {
		super.loadData();
		// Exceptions thrown while wiring the listeners are printed and ignored, which leaves those
		// controls without handlers.
		try {
			mIndicator.setOnPageChangeListener(indicatorPageChangeListener);
			mRefresh.setOnClickListener(mRefreshListener);
			mPersonalQR.setOnClickListener(mPersonalQRListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void setWidget() {
		super.setWidget();
		// The list field outlives the view, so clearing it first keeps exactly two titles each
		// time the view is created again.
		settingTitles.clear();
		settingTitles
				.add(getString(R.string.setting_title_person_account));
		settingTitles.add(getString(R.string.about_eatber));
		
		FragmentActivity activtiy = getActivity();
		if (activtiy instanceof MainActivity) {
			// Only a MainActivity host supplies a member. Any other host leaves mMember as it was,
			// possibly null, and the adapter receives that value.
			mMember = ((MainActivity) activtiy).getListener();
		}
		SettingsTabPagerAdapter viewPagerAdapter = new SettingsTabPagerAdapter(
				getChildFragmentManager(), settingTitles, mMember, context);
		mViewPager.setAdapter(viewPagerAdapter);
		// The indicator starts on tab 0, which is the account title added first above.
		mIndicator.setViewPager(mViewPager, 0);
		releaseResources();
	}

	@Override
	protected void initData() {
		super.initData();
		// Tells the host that index 0 is showing, and does nothing when onAttach found no
		// FragmentIndexListener.
		if (indexListener != null) {
			indexListener.onFragmentIndex(0, SettingFragment.this);
		}
	}

	@Override
	protected void releaseResources() {
		super.releaseResources();
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		Activity mActivity = null;
		if (activity instanceof Activity)
			mActivity = (Activity) activity;
		// indexListener is set only when the host activity implements FragmentIndexListener;
		// otherwise it stays null.
		if (mActivity != null && mActivity instanceof FragmentIndexListener) {
			indexListener = (FragmentIndexListener) mActivity;
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// A cancelled AsyncTask never reaches onPostExecute, where the loading view is normally
		// dismissed, so it is dismissed here.
		LoadingUtils.dismiss();
		if (task !=null) {
			task.cancel(true);
			task =null;
		}
		if (null !=mUploadPhotoTask) {
			mUploadPhotoTask.cancel(true);
			mUploadPhotoTask=null;
		}
		// Every non-null child fragment is removed in one transaction. commitAllowingStateLoss
		// avoids the exception plain commit throws after state is saved, and any other exception
		// is printed and ignored.
		try {
			FragmentManager manager = getChildFragmentManager();
			FragmentTransaction transaction = manager.beginTransaction();
			List<Fragment> mFragment = manager.getFragments();
			for (Fragment fragment : mFragment) {
				if (fragment != null)
					transaction.remove(fragment);
			}
			transaction.commitAllowingStateLoss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	/**
	 * Passes its three string arguments in order to MemberApi.uploadProfilePicture, then maps the
	 * returned code either to an error dialog or to a new head URL on mMember.
	 */
	private class UploadPhotoTask extends AsyncTask<String, Void, ErrorInfo>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			LoadingUtils.show(context, R.string.setting_title_get_member_upload_avatar);
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}
		@Override
		protected ErrorInfo doInBackground(String... params) {
			// Stays null if the call throws; onPostExecute then shows nothing.
			ErrorInfo result = null;
			try {
				Log.d("SettingFragment","AnsyUploadPhoto>>>");
				publishProgress();
				result = MemberApi.uploadProfilePicture(params[0], params[1], params[2]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
		@Override
		protected void onPostExecute(ErrorInfo result) {
			super.onPostExecute(result);
			// Dismissed before the cancel check, so the loading view goes away on every completed
			// run.
			LoadingUtils.dismiss();
			if (!isCancelled() && result != null) {
				int responseCode = result.getCode();
				Log.d("SettingFragment","AnsyUploadPhoto>>> ResponseCode="+responseCode);
				// Codes 2 to 5 each show their own error string through showErrorDialog, code 1
				// stores the message as the head URL, and any other code is ignored.
				switch (responseCode) {
				case 5:
					showErrorDialog(R.string.setting_title_get_member_upload_avatar_file_format_error);
					break;
				case 4:
					showErrorDialog(R.string.setting_title_get_member_upload_avatar_file_size_error);
					break;
				case 3:
					showErrorDialog(R.string.setting_title_get_member_upload_avatar_member_id_not_exist);
					break;
				case 1:
					// 成功
					String mUrl = result.getMessage();
					if (mMember != null)
						mMember.setHeadUrl(mUrl);
					break;
				case 2:
					showErrorDialog(R.string.system_error);
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Shows at most one error dialog at a time; errors raised while one is open are dropped, not
	 * queued.
	 */
	private void showErrorDialog(int messageResId) {
		if (progressDialog == null)
			progressDialog = DialogUtils.showResDialog(context, messageResId, dismissClickListener);
	}

	private class MemberInfoTask
			extends AsyncTask<String, Void, DataResult> {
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
				Log.d("SettingFragment","AnsyMemberInfo>>>");
				publishProgress();
				// Arguments must come in the order userId, token, as mRefreshListener passes them.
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
			// A task cancelled by a newer refresh or by onDestroyView leaves the UI and mMember
			// untouched.
			if (!isCancelled()) {
				LoadingUtils.dismiss();
				if (result != null && result.getStatus() == 1) {
					// 成功
					mMember = result.getData();
					// Runs on the main thread, so it may update child fragments and the activity
					// directly.
					notifyMemberChanged();

				} else {
					// Both a null result, which comes from a thrown exception, and any status
					// other than 1 end here with a generic system error toast.
					Toast.makeText(context,
							context.getString(R.string.system_error),
							Toast.LENGTH_SHORT).show();
					Log.d("SettingFragment","AnsyMemberInfo>>> result:null");
				}
			}
		}
	}

	/**
	 * Pushes mMember to the account tab, found among the child fragments, and to MainActivity,
	 * whose getListener is what setWidget reads.
	 */
	private void notifyMemberChanged() {
		releaseResources();
		for (Fragment fragment : getChildFragmentManager().getFragments())
		if (null != fragment) {
			if (fragment instanceof SettingPersonAccountFragment) {
				SettingPersonAccountFragment settingPersonAccFrag = (SettingPersonAccountFragment) fragment;
				settingPersonAccFrag.setMember(mMember);
			}
		}
		FragmentActivity activtiy = getActivity();

		if (activtiy instanceof MainActivity) {
			((MainActivity) activtiy).setListener(mMember);
		}
	}

	private final ViewPager.OnPageChangeListener indicatorPageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
								   int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	};

	private final View.OnClickListener mRefreshListener=new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			String userId = UserSession.getUserId(context);
			String token = UserSession.getToken(context);
			// network type 3 means no connection
			if (NetworkUtil.getNetworkType(context) == 3) {
				showErrorDialog(R.string.insure_your_network_have_open);
			} else {
				// A running fetch is cancelled before the new one starts, so its late result
				// cannot overwrite the newer one.
				if (task !=null && task.getStatus() == AsyncTask.Status.RUNNING) {
					task.cancel(true);
					task =null;
				}
				task =new MemberInfoTask();
				task.execute(userId,token);
			}
		}
	};
	
	private final View.OnClickListener mPersonalQRListener=new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			Intent intent = new Intent(context, QRCodeActivity.class);
			// The QR screen receives the user id from the session, not from mMember.
			intent.putExtra("parameter_Passed_member_id", UserSession.getUserId(context));
			startActivity(intent);
		}
	};
	
	private final View.OnClickListener dismissClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			// Clearing the field lets showErrorDialog open the next error dialog.
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
	};

	@Override
	public void onFragmentPage(Fragment fragment, int page) {
		// Adds the about-detail fragment for the given page into the container that holds this
		// fragment's view. This fragment is hidden, not removed, and the back stack entry restores
		// it. getView must be non-null when this is called.
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction trans = fragmentManager.beginTransaction();
		SettingAboutKocDetailFragment fragFrament = new SettingAboutKocDetailFragment();
		AppUtils.applySlideAnimation(trans);
		Bundle bundle = new Bundle();
		bundle.putInt("mCurrentPager", page);
		fragFrament.setArguments(bundle);
		ViewGroup parent = (ViewGroup) getView().getParent();
		trans.add(parent.getId(), fragFrament, "SettingAboutKocDetailFragment");
		trans.addToBackStack("SettingAboutKocDetailFragment");
		trans.hide(this);
		trans.commit();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			// Request 516 is applied first, so mMember is current before the result is forwarded.
			// notifyMemberChanged runs only for RESULT_OK with data and a non-null member.
			switch (requestCode) {
				// request code of EditPersonInfoActivity
				case 516:
					if (Activity.RESULT_OK == resultCode && null != data) {
						mMember = data.getParcelableExtra("flag_edit_person_info_2_setting_fragment_memeber");
						if (null != mMember)
							notifyMemberChanged();
					}
					break;
				default:
					break;
			}
			// Every child also receives the result, so the account tab also applies request 516
			// through its own onActivityResult.
			List<Fragment> fragments = getChildFragmentManager().getFragments();
			if (null != fragments) {
				for (Fragment fragment : fragments) {
					if (null != fragment)
						fragment.onActivityResult(requestCode, resultCode, data);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// When shown again, for example after the detail fragment is popped off the back stack,
		// the host is told again that index 0 is showing.
		if (!hidden) {
			initData();
		}
	}
}
