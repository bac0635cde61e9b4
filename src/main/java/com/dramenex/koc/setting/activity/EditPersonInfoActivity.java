/*
 * Edits the member's profile: nickname, name, sex, birthday and email. The Member passed in the
 * launching intent fills the fields at startup and again on reset. Save validates age and email,
 * checks the network and sends the values through EditMemberInfoTask. On reply code 1,
 * saveAndFinish copies the field values into that Member and returns it to the caller with
 * RESULT_OK. Sex is picked in ChooseStateCodeDialogFragment, which reports back through onPair;
 * birthday comes from a date picker that writes into its text view. Message dialogs share the
 * single dialog field, so only one shows at a time.
 */
package com.dramenex.koc.setting.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dramenex.koc.R;
import com.dramenex.koc.callback.PairListener;
import com.dramenex.koc.login.ChooseStateCodeDialogFragment;
import com.dramenex.koc.model.Member;
import com.dramenex.koc.utils.DateUtils2;
import com.dramenex.koc.utils.DialogUtils;
import com.dramenex.koc.utils.FormatUtils;
import com.dramenex.koc.utils.LoadingUtils;
import com.dramenex.lib.util.ToastUtil;
import com.dramenex.koc.utils.UserSession;
import com.dramenex.koc.utils.api.MemberApi;
import com.dramenex.koc.utils.base.BaseActivity;
import com.dramenex.lib.log.LoggerProvider;
import com.dramenex.lib.util.DateUtil;
import com.dramenex.lib.util.NetworkUtil;

import java.util.Calendar;

import org.slf4j.Logger;

public class EditPersonInfoActivity extends BaseActivity implements PairListener{
    private EditText nickNameEdit;
    private EditText nameEdit;
    private EditText emailEdit;
    private TextView sexText;
    private TextView titleText;
    private TextView birthdayText;
    private ImageView backImage;
    private Button saveButton;
    private Button resetButton;
    /**
     * Read from the intent in attachContext. It supplies the values shown in the fields and is the
     * object returned on a successful save.
     */
    private Member member;
    /**
     * Open message dialog, or null. Shows are skipped while it is set, and both dismiss listeners
     * clear it.
     */
    private Dialog dialog;
    private Logger logger;

    /**
     * Restores every field from member, discarding edits, because member only changes in
     * saveAndFinish.
     */
    private final View.OnClickListener resetListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            logger.debug("Click on Reset");
            fillFields();
        }
    };
    private final View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            logger.debug("Click on back btn");
            finish();
        }
    };
    private final View.OnClickListener saveListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            logger.debug("Click on save btn");
            String userName = nameEdit.getText().toString().trim();
            String nickName = nickNameEdit.getText().toString().trim();
            //process birthday and check more than 18
            String birthday = birthdayText.getText().toString().trim();
            // An empty birthday skips the age check. Otherwise the text is parsed as yyyy-MM-dd
            // and rejected if it falls after the moment 18 years before now, so someone turning 18
            // tomorrow is refused.
            if(!TextUtils.isEmpty(birthday)){
                Calendar birthdayCalendar = Calendar.getInstance();
                birthdayCalendar.setTime(DateUtil.parseDate("yyyy-MM-dd", birthday));
                Calendar l8Cal = Calendar.getInstance();
                l8Cal.add(Calendar.YEAR, -18);
                if(birthdayCalendar.after(l8Cal)){
                    ToastUtil.showToast(context, R.string.less18Msg);
                    return;
                }
            }
            String sex = sexText.getText().toString().trim();
            // The displayed sex text is turned back into its code for the request; an empty value
            // is sent unchanged.
            if(!TextUtils.isEmpty(sex))
                sex = FormatUtils.getCode(sex, context);
            String email = emailEdit.getText().toString().trim();
            // Email is optional: only a non-empty address is validated.
            if(!TextUtils.isEmpty(email) && !FormatUtils.validateEmail(email)){
                ToastUtil.showToast(EditPersonInfoActivity.this, R.string.email_error);
                return ;
            }

            String token = UserSession.getToken(context);
            int networkType = NetworkUtil.getNetworkType(context);
            // A network type of 3 shows the network dialog and sends nothing.
            if(networkType==3){
                showNetworkError();
            }else{
                EditMemberInfoTask task = new EditMemberInfoTask();
                // Argument order must match the indices read in doInBackground. nameEdit goes as
                // userName and nickNameEdit as displayName, and the seventh value, mobile, is
                // always null from this screen.
                task.execute(member.getMemberId(), userName, nickName, sex, birthday, email, null, token);
            }

        }
    };



    private final View.OnClickListener dismissDialogListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
        }
    };
    /**
     * Closes the save-failure dialog opened by EditMemberInfoTask; the activity stays open so the
     * user can try again.
     */
    private final View.OnClickListener submitDialogListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            logger.debug("Click on mDlgSubmit btn");
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
        }
    };

    /**
     * Order matters: attachContext loads member before initView fills the fields from it, and
     * findViews must run before initView and initListener use the views.
     */
    private void init(){
        attachContext();
        findViews();
        initView();
        initListener();
    }

    private void fillFields() {


        // Each field shows the member's stored value. FormatUtils.getSex turns the gender code
        // into display text, and the save path maps it back with getCode.
        birthdayText.setText(DateUtils2.formatDate(member.getBirthday()));
        String gender = FormatUtils.getSex(member.getGender(), context);
        sexText.setText(gender);
        nickNameEdit.setText(member.getDisplayName());
        nameEdit.setText(member.getUserName());
        emailEdit.setText(member.getEmail());

    }

    private void showNetworkError() {
        if (dialog == null) {
            dialog = DialogUtils.showResDialog(context, R.string.insure_your_network_have_open, dismissDialogListener);
        }
    }

    /**
     * Runs only after the server accepts the change. It copies the current field values into
     * member, with sex converted back to its code, and returns that Member under the extra key
     * below with RESULT_OK. Nickname and name are taken untrimmed here, while saveListener trimmed
     * them for the request.
     */
    private void saveAndFinish() {
        String strNickName = nickNameEdit.getText().toString();
        String strName = nameEdit.getText().toString();
        String strEmail = emailEdit.getText().toString().trim();
        String strSex = sexText.getText().toString().trim();
        if(!TextUtils.isEmpty(strSex))
            strSex = FormatUtils.getCode(strSex, context);
        String strBirthday = birthdayText.getText().toString().trim();

        member.setDisplayName(strNickName);
        member.setUserName(strName);
        member.setEmail(strEmail);
        member.setGender(strSex);
        member.setBirthday(strBirthday);

        Intent intent = new Intent();
        intent.putExtra("flag_edit_person_info_2_setting_fragment_memeber", member);
        EditPersonInfoActivity.this.setResult(Activity.RESULT_OK, intent);
        finish();
    }

    private final View.OnClickListener sexListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            logger.debug("Click on Sex btn");
            // The chooser opens with flag_current_pager set to 1 and reports the picked text to
            // onPair. Because it is not cancelable, back press or an outside touch does not
            // dismiss it.
            ChooseStateCodeDialogFragment fg = new ChooseStateCodeDialogFragment();
            fg.setCancelable(false);
            Bundle args = new Bundle();
            args.putInt("flag_current_pager", 1);
            fg.setArguments(args);
            fg.setCallback(EditPersonInfoActivity.this);
            fg.setStyle(ChooseStateCodeDialogFragment.STYLE_NO_TITLE, 0);
            fg.show(getSupportFragmentManager(),"ChooseStateCodeDialogFragment");
        }
    };

    private final View.OnClickListener birthdayListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            logger.debug("Click on Birthday btn");
            // The picker starts 18 years before today, which is the same boundary the age check in
            // saveListener uses.
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.YEAR, -18);
            DialogUtils.showDatePicker(activity, context, birthdayText, null, calendar, null);
        }
    };

    /**
     * Called by the sex chooser with the selected text. flag is ignored, and the text is shown as
     * it arrives.
     */
    @Override
    public void onPair(String stateCode, int flag) {
        try{
            sexText.setText(stateCode);
        }catch (Exception e){
            logger.error("Function OnChooseStateCode(String pCode) Error:" + e.toString());
            e.printStackTrace();
        }
    }

    @Override
    protected void findViews() {
        titleText     = (TextView) findViewById(R.id.tvTitle_titleDefault);
        sexText       = (TextView) findViewById(R.id.tvActSettingSex);
        nickNameEdit  = (EditText) findViewById(R.id.edtActSettingNickName);
        nameEdit      = (EditText) findViewById(R.id.edtActSettingName);
        emailEdit     = (EditText) findViewById(R.id.edtActSettingEmail);
        backImage     = (ImageView) findViewById(R.id.imgBack_titleDefault);
        saveButton    = (Button) findViewById(R.id.btnActSettingSave);
        resetButton   = (Button) findViewById(R.id.btnActSettingReset);
        birthdayText  = (TextView) findViewById(R.id.tvActSettingBirthday);

        nameEdit.setSelection(0);
        emailEdit.setSelection(0);
        nickNameEdit.setSelection(0);
    }

    @Override
    protected void initView() {
        // Exceptions are logged and the screen still opens. For example, if member is null,
        // fillFields throws on its first line and every field stays blank.
        try {
            logger.debug("set Widget");
            titleText.setText(R.string.editor_person_info);
            backImage.setVisibility(View.VISIBLE);
            fillFields();
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("Function setWidget() Error:" + e.toString());
        }
    }
    @Override
    protected void initListener() {
        // A failure is only logged; any listener after the failing line stays unset.
        try {
            logger.debug("set Widget Listener");
            backImage.setOnClickListener(backListener);
            saveButton.setOnClickListener(saveListener);
            sexText.setOnClickListener(sexListener);
            birthdayText.setOnClickListener(birthdayListener);
            resetButton.setOnClickListener(resetListener);
        } catch (Exception e) {
            logger.error("Function setWidgetListener() Error:" + e.toString());
        }
    }

    /**
     * Sends the profile update off the UI thread. The loading indicator opens in onPreExecute and
     * closes in onPostExecute, whatever the outcome.
     */
    private class EditMemberInfoTask extends AsyncTask<String,Void,Integer> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            LoadingUtils.show(context, R.string.user_info_editor_info_modify);
        }

        @Override
        protected Integer doInBackground(String... params) {
            Integer result = null;
            try {
                Log.d("EditPersonInfoActivity", "AnsyEditMemberInfo>>>");
                publishProgress();
                String memberId = params[0];
                String userName = params [1];
                String displayName = params [2];
                String gender = params[3];
                String birthday = params [4];
                String email = params [5];
                String mobile = params[6];
                String token = params [7];
                // Any exception leaves result null, which onPostExecute handles the same way as
                // code 2.
                result = MemberApi.modifyMemberInfo(memberId,userName,displayName,gender,birthday,email,mobile,token);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        /**
         * Code 1 shows a toast, then saves and closes. Code 2 or a null result shows the failure
         * dialog unless a dialog is already up. Any other code does nothing after the loading
         * indicator closes.
         */
        @Override
        protected void onPostExecute(Integer responseCode) {
            super.onPostExecute(responseCode);
            LoadingUtils.dismiss();

            Log.v("EditPersonInfoActivity","ResponseCode="+responseCode);
            // the request failed with an exception
            if (responseCode == null) {
                if (dialog == null) {
                    dialog = DialogUtils.showResDialog(context, R.string.save_failure_hinit, submitDialogListener);
                }
                return;
            }
            if(responseCode==1){
                Toast.makeText(context, R.string.save_hinit, Toast.LENGTH_SHORT).show();
                //保存数据
                saveAndFinish();
            } else if (responseCode == 2) {
                if (dialog == null) {
                    dialog = DialogUtils.showResDialog(context, R.string.save_failure_hinit, submitDialogListener);
                }
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }
    }
    /**
     * requestWindowFeature must come before setContentView. context is set before init because
     * fillFields and the listeners use it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_editor_person_info);
        logger = LoggerProvider.getInstance().getLogger(EditPersonInfoActivity.class);
        init();
    }

    @Override
    protected void attachContext() {
        // Overrides the base version without calling it and only loads member. getParcelableExtra
        // returns null when the extra is absent.
        Intent intent = getIntent();
        if (intent != null) {
            member = intent.getParcelableExtra("FLAG_ACT_EDIT_PERSON_INFO_MEMBER");
        }
    }
}
