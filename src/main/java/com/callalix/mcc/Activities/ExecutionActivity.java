/*
 * Entry screen. When an auth token is stored, it first picks the API base URL by tenant if the
 * device country is SAUDIA_CODE. It then forwards to the main screen or to the account-completion
 * screen, depending on the saved profile status. The same onCreate also sets up a tutorial pager
 * with a circle indicator and two buttons, and the buttons' target screens depend on the device
 * country code.
 */
package com.callalix.mcc.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Button;

import androidx.cardview.widget.CardView;
import androidx.viewpager.widget.ViewPager;

import com.callalix.mcc.Adapters.FlipperAdapter;
import com.callalix.mcc.HelperClasses.GetTutorialsData;
import com.callalix.mcc.Utils.AppUtils;
import com.callalix.mcc.Utils.Constant;
import com.callalix.mcc.Utils.Util;
import com.talsatix.crs.R;
import com.viewpagerindicator.CirclePageIndicator;

public class ExecutionActivity extends BaseActivity {
    private static final String TAG = ExecutionActivity.class.getSimpleName().replace(" ", "");
    private ViewPager mPager;
    GetTutorialsData getTutorialsData;
    Button goToLogin;
    CardView goToSignUp;
    CirclePageIndicator indicator;

    private int currentPage = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The fullscreen flag is set before super.onCreate and before the content view is
        // attached.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        // Inflation errors are logged under TAG and rethrown, so the activity fails just as it
        // would without the try.
        try {
            setContentView(R.layout.activity_execution);
        } catch (Exception e) {
            Log.e(TAG, "onCreateView", e);
            throw e;
        }
        // A non-empty token marks a signed-in user. Constant.BASE_URL is a static field, so the
        // value chosen here persists for the process, and it is changed only for the SAUDIA_CODE
        // country.
        if (AppUtils.getAuthToken(this).length() > 0) {
            if (Util.countryISO(this).equalsIgnoreCase(Constant.SAUDIA_CODE)) {
                if (AppUtils.getTenantName(this).equalsIgnoreCase(Constant.ALJAZIRAH))
                    Constant.BASE_URL = Constant.ALJAZIRAH_BASE_URL;
                else
                    Constant.BASE_URL = Constant.SPEED_BASE_URL;
            }
            Intent intent = AppUtils.getProfileStatus(getApplicationContext()) ? new Intent(this, FragmentMainActivity.class) :
                    new Intent(this, CompleteAccountSetupActivity.class);
            startActivity(intent);
            finish();
        }
        getTutorialsData = new GetTutorialsData();
        mPager = findViewById(R.id.pagerCatId);
        goToLogin = findViewById(R.id.goToLoginId);
        goToSignUp = findViewById(R.id.goToSignUpId);
        indicator = findViewById(R.id.indicatorCatId);
        goToLogin.setOnClickListener(v -> {
            Util.LogD(TAG, Util.countryISO(ExecutionActivity.this));
            // In the SAUDIA_CODE country, both the login and sign-up buttons open LoginActivity.
            // Elsewhere they open LoginNewActivity and SignupNewActivity respectively.
            if (Util.countryISO(ExecutionActivity.this).equalsIgnoreCase(Constant.SAUDIA_CODE)) {
                startIntentNewTask(ExecutionActivity.this, LoginActivity.class);
            } else {
                startIntentNewTask(ExecutionActivity.this, LoginNewActivity.class);
            }
        });

        goToSignUp.setOnClickListener(v -> {
            Util.LogD(TAG, Util.countryISO(ExecutionActivity.this));
            if (Util.countryISO(ExecutionActivity.this).equalsIgnoreCase(Constant.SAUDIA_CODE)) {
                startIntentNewTask(ExecutionActivity.this, LoginActivity.class);
            } else startIntentNewTask(ExecutionActivity.this, SignupNewActivity.class);
        });

        mPager.setAdapter(new FlipperAdapter(ExecutionActivity.this, getTutorialsData.getTutorialDataMethod()));
        indicator.setViewPager(mPager);
        // The indicator radius is 7 dp converted to pixels; at a density of 3.0 that gives 21 px.
        final float density = getResources().getDisplayMetrics().density;
        indicator.setRadius(7 * density);
        // The post-increment selects page 0 and leaves currentPage at 1 until the first
        // page-selected event sets it to the actual position.
        mPager.setCurrentItem(currentPage++, true);
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int position) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                currentPage = position;
            }
        });
    }
}
