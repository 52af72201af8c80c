/*
 * Builds the settings menu from the settingmenu string array plus two fixed rows, shows the stored
 * UUID, and routes each row tap by its list position. Rows 0, 2 and 4 open SysAboutActivity with a
 * title and an info id. Row 1 opens AboutActivity, row 3 starts a mail intent and stays here, and
 * rows 5 and 6 open PrivacyActivity. The back button and back key both return to
 * AppGlobals.activityClass, which the calling screen must set before starting this one.
 */
package com.TelbeVel.SecurityActivity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.TelbeVel.SecurityActivity.model.AppGlobals;
import com.TelbeVel.SecurityActivity.model.EventLogger;
import com.TelbeVel.SecurityActivity.model.LocaleContextWrapper;
import com.TelbeVel.SecurityActivity.core.PrefsHelper;

import java.util.ArrayList;

public class SettingActivity extends Activity {
    private ListView menuList;
    private Button btnBack;
    private ImageView imgSettingLogo;
    private TextView txtuuid;
    private Context thisActivity;

    /**
     * Positions index the adapter's combined list. The switch assumes settingmenu has exactly five
     * entries, so the two fixed rows fall at 5 and 6.
     */
    private AdapterView.OnItemClickListener menuClickListener = new AdapterView.OnItemClickListener() {
        @SuppressLint("NewApi")
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Each routed case fills this intent, then falls through to startActivity and finish
            // below. Cases that return do neither.
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            // The "position" strings are keys that SysAboutActivity passes to queryByInfoId. Each
            // must match the record for that menu entry.
            switch (position) {
                case 0:
                    // The title comes from the same settingmenu entry as the tapped row, so the
                    // array's order must match the switch.
                    bundle.putString("title", getResources().getStringArray(R.array.settingmenu)[position]);
                    bundle.putString("position", "4");
                    intent.setClass(SettingActivity.this, SysAboutActivity.class);
                    intent.putExtras(bundle);
                    break;
                case 1:
                    intent.setClass(SettingActivity.this, AboutActivity.class);
                    break;
                case 2:
                    bundle.putString("title", getResources().getStringArray(R.array.settingmenu)[position]);
                    bundle.putString("position", "6");
                    intent.setClass(SettingActivity.this, SysAboutActivity.class);
                    intent.putExtras(bundle);
                    break;
                case 3:
                    // The mail subject includes the stored UUID. This case returns without
                    // finishing, so the settings screen stays beneath the mail app.
                    Intent mailIntent = new Intent(Intent.ACTION_VIEW);
                    Uri data = Uri.parse("mailto:app.service@support.example");
                    mailIntent.setData(data);
                    mailIntent.putExtra(Intent.EXTRA_CC, new String[]{});
                    mailIntent.putExtra(Intent.EXTRA_SUBJECT, "Wetrusty APP Inquiry #(" + PrefsHelper.ApiKeys.getUuid() + ")");
                    mailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.mailnewcontent));
                    startActivity(mailIntent);
                    return;
                case 4:
                    bundle.putString("title", getResources().getStringArray(R.array.settingmenu)[position]);
                    bundle.putString("position", "5");
                    intent.setClass(SettingActivity.this, SysAboutActivity.class);
                    intent.putExtras(bundle);
                    break;
                case 5:
                    // Rows 5 and 6 both open PrivacyActivity. Only the showPrivacy flag set here
                    // tells the two apart.
                    AppGlobals.showPrivacy = false;
                    intent.setClass(SettingActivity.this, PrivacyActivity.class);
                    break;
                case 6:
                    AppGlobals.showPrivacy = true;
                    intent.setClass(SettingActivity.this, PrivacyActivity.class);
                    break;
                default:
                    return;
            }
            startActivity(intent);
            finish();
        }
    };

    private View.OnClickListener btnBackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent();
            // AppGlobals.activityClass must be non-null here, or the intent has no target class.
            intent.setClass(SettingActivity.this, AppGlobals.activityClass);
            startActivity(intent);

            finish();
        }
    };

    @Override
    protected void attachBaseContext(Context newBase) {
        SharedPreferences settings = newBase.getSharedPreferences(
                "language_choice", MODE_PRIVATE);
        // Same locale setup as in ProductActivity. The saved index must stay within
        // AppGlobals.supportedLocales.
        int id = settings.getInt("id", 0);

        super.attachBaseContext(LocaleContextWrapper.wrap(newBase, AppGlobals.supportedLocales[id]));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.setting_layout);
        thisActivity = this;
        // Without initialization, control goes to InitialLogoActivity instead of building the
        // menu.
        if (AppGlobals.initialized) {
            EventLogger.log("hook", thisActivity);

            btnBack = findViewById(R.id.btnBack);
            menuList = findViewById(R.id.listView1);
            imgSettingLogo = findViewById(R.id.imgSettingLogo);
            txtuuid = findViewById(R.id.txtuuid);
            TextView textView = findViewById(R.id.textView_company_name);

            btnBack.setOnClickListener(btnBackClickListener);
            menuList.setOnItemClickListener(menuClickListener);
            // Shows the same UUID that the mail row puts in its subject.
            txtuuid.setText("UUID:"+PrefsHelper.ApiKeys.getUuid());

            thisActivity = this;
            imgSettingLogo.setImageResource(R.drawable.logo_cn_640x200);

            //*設置ListView資料*//
            ArrayList<String> items = new ArrayList<String>();
            ArrayList<String> subItems = new ArrayList<String>();
            ArrayList<Integer> imgIds = new ArrayList<Integer>();


            String[] listmenu = getResources().getStringArray(R.array.settingmenu);
            int[] menuIcons = {
                    R.drawable.setting_notifications_icon,
                    R.drawable.setting_systemguide_icon,
                    R.drawable.setting_faq_icon,
                    R.drawable.setting_mail_icon,
                    R.drawable.setting_aboutus_icon};
            // settingmenu must not have more entries than menuIcons (five), or the icon lookup
            // goes out of bounds. Row 3 gets the mail address as subtitle to match the mail case.
            for (int i = 0; i <= listmenu.length - 1; i++) {
                items.add(listmenu[i]);
                imgIds.add(menuIcons[i]);
                if (i == 3) {
                    subItems.add("app.service@support.example");
                } else
                {
                    subItems.add("");
                }
            }

            // The two fixed rows are appended after the array rows, each with its own icon and an
            // empty subtitle.
            items.add("服务协议");
            imgIds.add(R.drawable.setting_agreement);
            subItems.add("");
            items.add("隐私权政策");
            imgIds.add(R.drawable.setting_privacy);
            subItems.add("");

            // items, subItems and imgIds are parallel lists of equal length, one entry per row.
            SettingListAdapter adapter = new SettingListAdapter(items, subItems, SettingActivity.this, imgIds);
            menuList.setAdapter(adapter);

        } else {
            Intent intent = new Intent();
            intent.setClass(SettingActivity.this, InitialLogoActivity.class);
            startActivity(intent);
            this.finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Mirrors btnBackClickListener: returns to AppGlobals.activityClass and finishes.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            Intent intent = new Intent();
            intent.setClass(SettingActivity.this, AppGlobals.activityClass);
            startActivity(intent);

            this.finish();
        }

        return super.onKeyDown(keyCode, event);
    }
}
