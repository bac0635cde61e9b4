/*
 * Shows the member id from the launching intent as a square QR code that nearly fills the screen
 * width. onCreate runs findViews and attachContext before initView, because initView needs both
 * the image view and memberId to draw the code.
 */
package com.dramenex.koc.setting.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dramenex.koc.R;
import com.dramenex.koc.utils.QrCodeUtils;
import com.dramenex.koc.utils.base.BaseActivity;
import com.dramenex.lib.util.DisplayUtils;

public class QRCodeActivity extends BaseActivity {

    private ImageView backImage;
    private String memberId;
    private ImageView qrImage;
    private TextView  titleText;

    @Override
    protected void findViews() {
        super.findViews();
        backImage = (ImageView)findViewById(R.id.imgBack_titleDefault);
        qrImage = (ImageView)findViewById(R.id.imgActQRCode);
        titleText = (TextView)findViewById(R.id.tvTitle_titleDefault);
    }

    @Override
    protected void initView() {
        super.initView();

        backImage.setVisibility(View.VISIBLE);

        titleText.setText(R.string.QRCode_activity_title);

        int screenWidth = DisplayUtils.getScreenWidth(context);

        int screenPadding = DisplayUtils.dpToPx(context,20.0F);

        // Side length in pixels is the screen width less 20dp converted by dpToPx. For example, if
        // that conversion gives 60 on a 1080-pixel-wide screen, the code is 1020 by 1020.
        int qrLength = screenWidth - screenPadding;

        Bitmap bitmap = QrCodeUtils.createQrCode(memberId,qrLength,qrLength);
        qrImage.setImageBitmap(bitmap);
    }

    @Override
    protected void initListener() {
        super.initListener();

        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_code);
        findViews();
        attachContext();
        initListener();
        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the image view's drawing cache and the reference to it when the screen closes.
        if(qrImage != null ){
            qrImage.destroyDrawingCache();
            qrImage = null;
        }
    }

    @Override
    protected void attachContext() {
        super.attachContext();

        Intent intent = getIntent();
        if(intent != null){
            // Stays null if the extra is missing, and this value is what createQrCode receives.
            memberId = intent.getStringExtra("parameter_Passed_member_id");
        }
    }
}
