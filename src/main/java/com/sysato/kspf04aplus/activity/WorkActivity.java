/*
 * Runs the main working screen: a pager with swiping turned off holds five views. Four of them are
 * picked from a row of bottom buttons, and the fifth (change/refill) is opened from the options
 * menu; the toolbar title and the auto/custom menu item are kept in step with the page shown. The
 * auto/custom mode is read from and written to the shared ModbusCommand holding array at index
 * 148, whose low byte is the mode flag and whose higher bits are shifted out and put back on each
 * toggle. onCreate calls initData before intiView, and menu creation and the toggles use the
 * command set there. A two-press exit guard, reset by a delayed handler message, and a broadcast
 * that returns to the login screen complete the flow.
 */
package com.sysato.kspf04aplus.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.sysato.kspf04aplus.comman.Constants;
import com.sysato.kspf04aplus.comman.ExitApplication;
import com.sysato.kspf04aplus.comman.MyApplication;
import com.sysato.kspf04aplus.comman.MyHandler;
import com.sysato.kspf04aplus.comman.MyPagerAdapter;
import com.sysato.kspf04aplus.communication.Communication;
import com.sysato.kspf04aplus.communication.ModbusCommand;
import com.sysato.kspf04aplus.mywidget.DialogChemicalReference;
import com.sysato.kspf04aplus.mywidget.DialogNetSetup;
import com.sysato.kspf04aplus.mywidget.DialogPasswordSetup;
import com.sysato.kspf04aplus.mywidget.DialogPumpName;
import com.sysato.kspf04aplus.mywidget.DialogRestoreSystem;
import com.sysato.kspf04aplus.mywidget.MyViewPager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class WorkActivity extends ActionBarActivity implements View.OnClickListener {
    private static final String TAG = "WorkActivity";
    // 退出应用程序
    private ExitApplication exitApp = null;
    // 通信
    private ModbusCommand command = null;
    // 与下位机交换数据的载体
    private Communication comm = null;
    // 主要预览滚动View
    private MyViewPager vpMainWork = null;
    // 四个主要按钮
    private LinearLayout llButtons = null;
    // 预览
    private MyPagerAdapter pagerAdapter = null;
    // 四个主要按钮
    private Button itnTimeTemp = null;
    private Button itnAutoMode = null;
    private Button itnManualMode = null;
    private Button itnBottleSetup = null;
    // 这个按钮记录上一次单击的按钮
    private Button itnPrevButton = null;
    // title
    private Toolbar titlebar = null;
    // 菜单项自动定制模式切换
    private MenuItem autoCustomItem = null;
    /**
     * Drawable id of the disabled icon for itnPrevButton, kept so the next selection can put that
     * icon back before another button is highlighted.
     */
    private int preResource = 0;
    // view
    private List<View> viewList = null;
    // 这个主要是为了获取activity运行界面的大小
    private ViewTreeObserver vtoButtons = null;
    // 用来判断急退出程序
    private boolean exitFlag = false;
    // 计算高度需要的标志位
    private boolean drawEnd = false;
    // 当前viewPager的四个view
    ViewTimeTemp viewTimeTemp = null;
    ViewAutoMode viewAutoMode = null;
    ViewManualMode viewManualMode = null;
    ViewBottleSetup viewBottleSetup = null;
    // 换水补水页，由菜单打开
    ViewChangeRefill viewChangeRefill = null;

    /**
     * 消息处理，交由通信类处理
     */
    private MyHandler handler = new MyHandler() {
        @Override
        public void handleMessage(Message msg) {
            // Each message goes to the Communication singleton together with this handler, so
            // replies are processed there and not in the activity; comm must already be set by
            // initData when messages arrive.
            comm.operateHandlerMessage(getApplicationContext(), this, msg);
        }
    };
    /**
     * 对系统操作的消息处理
     */
    private Handler opHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // What 0 is posted by exit() 2000 ms after the first request; clearing exitFlag
                // here means a press after that window shows the toast again instead of quitting.
                case 0:
                    // 恢复到默认操作
                    exitFlag = false;
                    break;
            }
        }
    };
    /**
     * 广播接收者，收到后返回登录界面
     */
    private BroadcastReceiver restoreReciver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Fires for Constants.ACTION_WORK_REBOOT, the only action registered; it opens
            // LoginActivity and finishes this activity so the work screen is closed behind it.
            Intent loginIntent = new Intent();
            loginIntent.setClass(WorkActivity.this, LoginActivity.class);
            startActivity(loginIntent);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 设置显示界面
        setContentView(R.layout.activity_main_work);
        // 用Toolbar替换ActionBar
        titlebar = (Toolbar) findViewById(R.id.title_work);
        titlebar.setTitle(R.string.title_time_temp);
        setSupportActionBar(titlebar);
        // The up arrow this enables arrives as android.R.id.home and is sent to exit(), not to
        // normal up navigation.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        //insert to exit program list
        exitApp = ExitApplication.getInstance();
        exitApp.addActivity(this);
        // Must run before intiView and before the menu is built, because those paths read command
        // and rely on the handler being attached to comm.
        initData();
        // 初始化绑定视图
        intiView();
        // 注册广播
        registerBoradcastReceiver();
        // 隐藏软键盘
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    protected void onDestroy() {
        // Undoes the two registrations made in onCreate, so each creation is paired with exactly
        // one removal.
        exitApp.removeActivity(this);
        unregisterBoradcastReceiver();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_system, menu);
        // 获取索引为0的菜单项
        autoCustomItem = menu.getItem(0);
        // Low byte of register 148 is the mode, 0 for auto and 1 for custom; for example 0x0301 &
        // 0xff gives 1 and the custom title. Any other value leaves the title from the menu
        // resource.
        int prevMode = command.valueHold[148] & 0xff;
        // 根据状态具体显示文字内容
        if (prevMode == 0) {
            autoCustomItem.setTitle(R.string.item_auto_custom_auto);
        } else if (prevMode == 1) {
            autoCustomItem.setTitle(R.string.item_auto_custom_custom);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean operateFlag = true;
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                exit();
                break;
            case R.id.action_auto_custom_mode:
                int prevMode = command.valueHold[148] & 0xff;
                // Keeps the bits above the mode byte; for 0x0201, prevMode is 1 and memory is 2,
                // and after the toggle the register becomes (2 << 8) | 0 = 0x0200.
                int memory = command.valueHold[148] >> 8;
                // 根据状态具体显示文字内容
                if (prevMode == 0) {
                    prevMode = 1;
                    autoCustomItem.setTitle(R.string.item_auto_custom_custom);
                } else if (prevMode == 1) {
                    prevMode = 0;
                    autoCustomItem.setTitle(R.string.item_auto_custom_auto);
                }
                // A mode other than 0 or 1 passes through both branches unchanged, so the view and
                // the register receive the same value that was read.
                viewAutoMode.setAutoCustom(prevMode);
                command.valueHold[148] = (memory << 8) | prevMode;
                // The toggle result is whatever the default handling returns, unlike the other
                // items, which report true.
                operateFlag = super.onOptionsItemSelected(item);
                break;
            case R.id.action_change_refill:
                // Puts back the disabled icon of the highlighted bottom button; itnPrevButton and
                // preResource stay as they are, so the next button press restores the same icon
                // again.
                itnPrevButton.setCompoundDrawablesWithIntrinsicBounds(0, preResource, 0, 0);
                // Page 4 is viewChangeRefill, the last entry added to viewList in intiView.
                vpMainWork.setCurrentItem(4);
                autoCustomItem.setVisible(false);
                titlebar.setTitle(R.string.menu_change_refill);
                break;
            case R.id.action_pump_name_setup:
                // A new dialog is built with dialog_style on each selection; the dialog cases
                // below follow the same pattern.
                DialogPumpName dialogPumpName = new DialogPumpName(this, R.style.dialog_style);
                dialogPumpName.show();
                break;
            case R.id.action_chemical_reference:
                DialogChemicalReference dialogChemicalReference = new DialogChemicalReference(this, R.style.dialog_style);
                dialogChemicalReference.show();
                break;
            case R.id.action_net_setup:
                DialogNetSetup dialogNetSetup = new DialogNetSetup(this, R.style.dialog_style);
                dialogNetSetup.show();
                break;
            case R.id.action_restore_system_setup:
                DialogRestoreSystem dialogRestoreSystem = new DialogRestoreSystem(this, R.style.dialog_style);
                dialogRestoreSystem.show();
                break;
            case R.id.action_password_setup:
                DialogPasswordSetup dialogPasswordSetup = new DialogPasswordSetup(this, R.style.dialog_style);
                dialogPasswordSetup.show();
                break;
            case R.id.action_tutorial:
                Intent guidance = new Intent(this, UseGuidanceClassificationActivity.class);
                startActivity(guidance);
                break;
            case R.id.action_about:
                Intent intent = new Intent();
                intent.setClass(this, AboutActivity.class);
                startActivity(intent);
                break;
            default:
                operateFlag = super.onOptionsItemSelected(item);
        }
        return operateFlag;
    }

    /**
     * 初始化数据
     */
    public void initData() {
        comm = Communication.getInstance();
        // 设置消息处理
        comm.setHandler(handler);
        // 通信控制类
        command = ModbusCommand.getInstance();
    }

    /**
     * 初始化，创建视图，这里请注意根据不同的语言或者按钮大小，直接用控件大小作为参考确定位置
     */
    public void intiView() {
        // 绑定控件
        vpMainWork = (MyViewPager) findViewById(R.id.main_work);
        // 不可以切换
        vpMainWork.setPagingEnabled(false);
        llButtons = (LinearLayout) findViewById(R.id.btns_main_func);
        // 功能按钮栏的视图树观察者
        vtoButtons = llButtons.getViewTreeObserver();
        // 这个函数的作用是当 view 的 layout 准备完成后，会触发 onPreDraw() 回调，回调方法返回 boolean 值。
        // 如果为 true, draw 过程继续；否则，draw 操作会被跳过。
        vtoButtons.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // onPreDraw fires before every frame, so drawEnd limits the sizing to the first
                // pass; without it setLayoutParams would request a new layout on each draw.
                if (!drawEnd) {
                    drawEnd = true;
                    // 获取屏幕当前的高度
                    WindowManager wm = getWindowManager();
                    Point point = new Point();
                    // 获取实际屏幕大小
                    wm.getDefaultDisplay().getSize(point);
                    RelativeLayout.LayoutParams vpMainWorkLayoutParams = (RelativeLayout.LayoutParams) vpMainWork.getLayoutParams();
                    // Pager height is the display height minus the measured button bar and the
                    // status bar; for example 1280 − 160 − 50 gives 1070 px. It needs the bar
                    // already measured, which is why it runs in onPreDraw rather than in onCreate.
                    vpMainWorkLayoutParams.height = point.y - llButtons.getMeasuredHeight() - MyApplication.getStatusBarHeight(WorkActivity.this);
                    vpMainWork.setLayoutParams(vpMainWorkLayoutParams);
                }
                // Returning true lets this draw continue after the size is set.
                return true;
            }
        });
        // 4个主要的功能设置
        viewList = new ArrayList<View>();
        viewTimeTemp = new ViewTimeTemp(this);
        viewAutoMode = new ViewAutoMode(this);
        viewManualMode = new ViewManualMode(this);
        viewBottleSetup = new ViewBottleSetup(this);
        viewList.add(viewTimeTemp);
        viewList.add(viewAutoMode);
        viewList.add(viewManualMode);
        viewList.add(viewBottleSetup);
        viewChangeRefill = new ViewChangeRefill(this);
        // The order of viewList fixes the page indices 0 to 4 used by every setCurrentItem call.
        viewList.add(viewChangeRefill);
        // 绑定
        pagerAdapter = new MyPagerAdapter(this, viewList);
        // 绑定适配器
        vpMainWork.setAdapter(pagerAdapter);
        // 四个主要的功能按钮控件
        itnTimeTemp = (Button) findViewById(R.id.itn_time_temp);
        itnAutoMode = (Button) findViewById(R.id.itn_auto_mode);
        itnManualMode = (Button) findViewById(R.id.itn_manual_mode);
        itnBottleSetup = (Button) findViewById(R.id.itn_bottle_setup);
        // 记录当前前个按钮点击的是哪个
        itnPrevButton = itnTimeTemp;
        // 设置初始的选中状态 记录当前前个按钮点击的是哪个
        itnPrevButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.button_time_temp_enable, 0, 0);
        preResource = R.drawable.button_time_temp_disenable;
        // 绑定监听事件
        itnTimeTemp.setOnClickListener(this);
        itnAutoMode.setOnClickListener(this);
        itnManualMode.setOnClickListener(this);
        itnBottleSetup.setOnClickListener(this);
    }

    /**
     * 按钮监听
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.itn_time_temp:
                // The old icon must be restored before itnPrevButton is reassigned; reversing the
                // steps would disable the newly chosen button instead. Each button case below
                // repeats this order with its own drawables and page index.
                itnPrevButton.setCompoundDrawablesWithIntrinsicBounds(0, preResource, 0, 0);
                itnPrevButton = itnTimeTemp;
                preResource = R.drawable.button_time_temp_disenable;
                itnPrevButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.button_time_temp_enable, 0, 0);
                vpMainWork.setCurrentItem(0);
                // 隐藏自动和自定义模式的图标
                autoCustomItem.setVisible(false);
                // 设置标题
                titlebar.setTitle(R.string.title_time_temp);
                break;
            case R.id.itn_auto_mode:
                itnPrevButton.setCompoundDrawablesWithIntrinsicBounds(0, preResource, 0, 0);
                itnPrevButton = itnAutoMode;
                preResource = R.drawable.button_auto_mode_disenable;
                itnPrevButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.button_auto_mode_enable, 0, 0);
                vpMainWork.setCurrentItem(1);
                // 显示自动和自定义模式的图标
                autoCustomItem.setVisible(true);
                // 设置标题
                titlebar.setTitle(R.string.title_auto_mode);
                break;
            case R.id.itn_manual_mode:
                itnPrevButton.setCompoundDrawablesWithIntrinsicBounds(0, preResource, 0, 0);
                itnPrevButton = itnManualMode;
                preResource = R.drawable.button_manual_disenable;
                itnPrevButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.button_manual_enable, 0, 0);
                vpMainWork.setCurrentItem(2);
                // 隐藏自动和自定义模式的图标
                autoCustomItem.setVisible(false);
                // 设置标题
                titlebar.setTitle(R.string.title_manual_mode);
                break;
            case R.id.itn_bottle_setup:
                itnPrevButton.setCompoundDrawablesWithIntrinsicBounds(0, preResource, 0, 0);
                itnPrevButton = itnBottleSetup;
                preResource = R.drawable.button_bottle_status_disenable;
                itnPrevButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.button_bottle_status_enable, 0, 0);
                // 刷新泵头进度页面
                viewBottleSetup.updateName();
                vpMainWork.setCurrentItem(3);
                // 隐藏自动和自定义模式的图标
                autoCustomItem.setVisible(false);
                // 设置标题
                titlebar.setTitle(R.string.title_bottle_setup);
                break;
            case R.id.btn_menu_work:
                // 关联一个PopupMenu到一个View。生成的PopupMenu会和指定的锚定View关联，锚点View也可以用来定位。参数：
                // context	Context: 使用的Context，一般会是包含View的Activity。
                // anchor	View: 弹出菜单要放置的View。
                PopupMenu popupMenu = new PopupMenu(this, v);
                MenuInflater inflater = popupMenu.getMenuInflater();
                // The popup is filled from the same menu_system resource as the toolbar menu.
                inflater.inflate(R.menu.menu_system, popupMenu.getMenu());
                popupMenu.show();
                break;
            case R.id.btn_title_work:
                // 返回
                exit();
                break;
            case R.id.btn_auto_custom:
                int prevMode = command.valueHold[148] & 0xff;
                // This is the same toggle as the menu item, but the title of autoCustomItem is not
                // updated here. Only the mode byte and viewAutoMode change.
                int memory = (command.valueHold[148] >> 8) & 0xff;
                // 切换自动和自定义模式
                if (prevMode == 0) {
                    prevMode = 1;
                } else if (prevMode == 1) {
                    prevMode = 0;
                }
                viewAutoMode.setAutoCustom(prevMode);
                command.valueHold[148] = (memory << 8) | prevMode;
                break;
        }
    }

    /**
     * 屏蔽系统按键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean operateFlag;
        // Back goes to the two-press exit; super is not called for this key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exit();
            // 拦截返回按钮按下事件，不进行处理
            operateFlag = false;
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            // 拦截菜单按钮按下事件，不进行处理
            operateFlag = true;
        } else {
            operateFlag = super.onKeyDown(keyCode, event);
        }
        return operateFlag;
    }

    /**
     * 退出
     */
    private void exit() {
        // The first call sets the flag, shows a toast and schedules the reset. A second call
        // before opHandler clears the flag stops communication first and then closes the
        // application through ExitApplication.
        if (!exitFlag) {
            exitFlag = true;
            // 弹出一次提示按键的单击Toast显示
            Toast.makeText(getApplicationContext(), R.string.toa_exit_program_request, Toast.LENGTH_SHORT).show();
            // Delivered to opHandler as what 0 once 2000 ms have passed, which defines the
            // two-second window for the second press.
            opHandler.sendEmptyMessageDelayed(0, 2000);
        } else {
            // 退出通信
            exitApp.exitCommunication();
            // 退出程序
            exitApp.exitApp();
        }
    }

    /**
     * 强制显示overflow按钮
     */
    private void forceShowActionBarOverflowMenu() {
        // Uses reflection to set ViewConfiguration's private sHasPermanentMenuKey to false, so the
        // framework treats the device as having no hardware menu key; any reflection failure is
        // caught and only printed.
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 注册广播
     */
    public void registerBoradcastReceiver() {
        IntentFilter myIntentFilter = new IntentFilter();
        // Only the reboot action is matched, so restoreReciver reacts to nothing else.
        myIntentFilter.addAction(Constants.ACTION_WORK_REBOOT);
        // 注册广播
        registerReceiver(restoreReciver, myIntentFilter);
    }

    /**
     * 卸载广播
     */
    public void unregisterBoradcastReceiver() {
        // 卸载广播
        unregisterReceiver(restoreReciver);
    }
}
