/*
 * Shows the menu screen as a grid of icon-and-title tiles, four per row, with widths taken from
 * the display width stored in pref. Startup, the home button and reRoadList all post rStart, which
 * builds the menu URL from the saved login ID. loadMenuData passes that URL to MenuParser, redraws
 * the grid and closes the progress window. A server Spinner can also switch menus by URL. Tapping
 * a tile opens WebActivity with that tile's MenuData. The back key asks before ending the process.
 */
package com.telnofen.app.podosee;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.telnofen.app.podosee.data.MenuData;
import com.telnofen.app.podosee.data.MenuParser;
import com.telnofen.app.podosee.data.MenuServerData;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

public class MenuActivity extends BaseActivity implements AdapterView.OnItemSelectedListener {
    /**
     * Set in onCreate. rStart passes this activity through it when building the menu URL.
     */
    public static MenuActivity instance;
    LinearLayout homeButton;
    LinearLayout myPageButton;
    LinearLayout settingButton;
    WebView webview;
    LinearLayout menuCase;
    MenuParser parser = new MenuParser();
    ArrayList<MenuData> menuDatas;
    ArrayList<MenuServerData> menuServerDatas;
    Spinner serverList;

    // 한줄에 몇개씩 그려질 것인가
    static int DRAW_COUNT = 4;

    /**
     * Posted 100 ms after the progress window is shown, so the window appears before the menu
     * loads.
     */
    Handler hStart = new Handler();
    Runnable rStart = new Runnable() {
        @Override
        public void run() {
            // The login ID is percent-encoded into the query so that any character in it stays
            // inside the user_id value.
            String url = gf.getAppUrl(instance) + "/mobile/appmenu.php?user_id=" + Uri.encode(pref.getLoginIDData());
            loadMenuData(url);
        }
    };

    Handler hClosePopupWindow = new Handler();
    /**
     * OK finishes this activity and ends the whole process, while Cancel only closes the dialog.
     */
    Runnable rClosePopWindow = new Runnable() {
        @Override
        public void run() {
            AlertDialog closeDlg = new AlertDialog.Builder(MenuActivity.this)
            .setTitle(getString(R.string.string_close_program))
            .setMessage(getString(R.string.string_close_program_podosee))
            .setPositiveButton(R.string.string_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                    System.exit(0);
                }
            })
            .setNegativeButton(R.string.string_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    dialog.dismiss();
                }
            }).create();
            closeDlg.show();
        }
    }    ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_menu);
        setLayout();
    }

    /**
     * Also runs again from gotoHome, so each call rewires the listeners, hides the top menu and
     * posts another menu load.
     */
    public void setLayout() {
        homeButton = (LinearLayout)findViewById(R.id.photo_bottom_home);
        if (homeButton != null) homeButton.setOnClickListener(this);
        myPageButton = (LinearLayout)findViewById(R.id.photo_bottom_mypage);
        if (myPageButton != null) myPageButton.setOnClickListener(this);
        settingButton = (LinearLayout)findViewById(R.id.photo_bottom_setting);
        if (settingButton != null) settingButton.setOnClickListener(this);

        menuCase = (LinearLayout)findViewById(R.id.menulist);
        serverList = (Spinner) findViewById(R.id.serverList);
        serverList.setOnItemSelectedListener(this);

        ((LinearLayout)findViewById(R.id.topmenu)).setVisibility(View.GONE);

        hStart.postDelayed(rStart, 100);
        showProgressWindow(null, getString(R.string.string_waitting));

    }

    public void loadServerList(String url) {
        // A spinner entry appears for every parsed server, in order. The first entry with
        // serverSelect equal to 1 is selected and its menu is loaded. If none has that flag,
        // nothing is selected or loaded here.
        menuServerDatas = parser.parseMenuServerData(url);
        ArrayList<String> arrayList = new ArrayList<>();
        for (int i=0; i<menuServerDatas.size(); i++) {
            arrayList.add(menuServerDatas.get(i).serverName);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, arrayList);
        serverList.setAdapter(adapter);
        int selectIndex = -1;
        for (int i=0; i<menuServerDatas.size(); i++) {
            if (menuServerDatas.get(i).serverSelect == 1) {
                selectIndex = i;
                break;
            }
        }
        if (selectIndex != -1) {
            serverList.setSelection(selectIndex);
            loadMenuData(menuServerDatas.get(selectIndex).serverURL);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The position is used as an index into menuServerDatas, so the spinner must have been
        // filled by loadServerList before a selection arrives.
        if (position != -1) {
            loadMenuData(menuServerDatas.get(position).serverURL);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    public void loadMenuData(String url) {
        // Clears the old list object before the field takes the parser's new list.
        if (menuDatas != null && menuDatas.size() > 0) menuDatas.clear();
        menuDatas = parser.parseMenuData(url);
        drawMenu();
        // Closes the progress window shown by setLayout or reRoadList, even when the menu comes
        // back empty.
        closeProgressWindow();
    }

    public void drawMenu() {
        // Old tiles are always removed first, so an empty or null menu leaves a blank grid.
        menuCase.removeAllViews();
        if (menuDatas == null || menuDatas.size() == 0) return;
        LinearLayout lineCase = null;
        // Each slot is display width / 4, with a gap of a tenth of that on each side. For example,
        // a width of 1080 gives a 270 slot and a 27 gap, so the icon is 216x216, the title is
        // 216x144, and padding brings each tile back to 270.
        int iconWidth = pref.getDisplayWidth() / DRAW_COUNT;
        int iconGap = iconWidth / 10;
        LinearLayout.LayoutParams iconParam = new LinearLayout.LayoutParams(iconWidth - iconGap * 2, iconWidth - iconGap * 2);
        LinearLayout.LayoutParams textParam = new LinearLayout.LayoutParams(iconWidth - iconGap * 2, (iconWidth - iconGap * 2) * 2 / 3);

        for (int i=0; i<menuDatas.size(); i++) {
            MenuData data = menuDatas.get(i);
            // A new row starts at indexes 0, 4, 8 and so on. Index 0 always creates one, so
            // lineCase is never null when a tile is added.
            if (i % DRAW_COUNT == 0) {
                lineCase = new LinearLayout(this);
                menuCase.addView(lineCase);
            }
            LinearLayout iconCase = new LinearLayout(this);
            iconCase.setPadding(iconGap, iconGap, iconGap, iconGap);
            iconCase.setOrientation(LinearLayout.VERTICAL);
            // The tag carries the MenuData so that the shared click handler can tell which tile
            // was tapped.
            iconCase.setTag(data);

            ImageView iconView = new ImageView(this);
            iconView.setLayoutParams(iconParam);
            iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            try {
                // The icon bitmap is fetched and decoded on the calling thread. On any failure the
                // stack trace is printed and the tile keeps an empty image.
                URL url = new URL(data.menuIcon);
                InputStream is = url.openConnection().getInputStream();
                Bitmap bm = BitmapFactory.decodeStream(is);
                iconView.setImageBitmap(bm);
                is.close();
            }catch (Exception e) {
                e.printStackTrace();
            }
            iconCase.addView(iconView);

            TextView textView = new TextView(this);
            textView.setLayoutParams(textParam);
            textView.setMaxLines(2);
            textView.setEllipsize(TextUtils.TruncateAt.END);
            textView.setGravity(Gravity.CENTER);
            textView.setTextColor(Color.WHITE);
            textView.setText(data.menuTitle);
            iconCase.addView(textView);
            iconCase.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the tapped tile's MenuData to WebActivity under the "data" key.
                    MenuData data = (MenuData) v.getTag();
                    Intent intent = new Intent(MenuActivity.this, WebActivity.class);
                    intent.putExtra("data", data);
                    startActivity(intent);
                }
            });
            lineCase.addView(iconCase);
        }
    }

    @Override
    public void gotoHome() {
        super.gotoHome();
        // After the superclass handling, the layout is rebuilt, which posts a fresh menu load.
        onResume();
        setLayout();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.photo_bottom_home:
                gotoHome();
                break;
            case R.id.photo_bottom_mypage:
                gotoMypage();
                break;
            case R.id.photo_bottom_setting:
                gotoSetting();
                break;
        }
        // The superclass also sees every click, including the three handled above.
        super.onClick(v);
    }
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean result = false;
        switch (keyCode) {
            // The back key opens the close dialog and returns true, so the event is consumed.
            case KeyEvent.KEYCODE_BACK:
                hClosePopupWindow.post(rClosePopWindow);
                result = true;
                break;
            default :
                result = super.onKeyUp(keyCode, event);
        }
        return result;
    }

    /**
     * Reloads the menu through rStart without rewiring the layout, and shows the progress window
     * that loadMenuData later closes.
     */
    public void reRoadList() {
        hStart.postDelayed(rStart, 100);
        showProgressWindow(null, getString(R.string.string_waitting));

    }


}
