/*
 * Tracks up to eight connected game controllers in fixed slots and turns their raw Android key and
 * motion events into slot-numbered callbacks on a play-command interface. getInstance creates one
 * shared instance whose init scans the present joystick-class devices on a background thread,
 * registers a receiver for USB attach/detach, configuration-change and Bluetooth input connection
 * broadcasts, and requests a Bluetooth input profile proxy whose connection triggers another scan.
 * Each accepted device is bound to a slot and to a key-mapping object, and deviceSlots, joysticks,
 * devicesById and joysByDevId are the state these scans share under the instance lock. The two
 * dispatch methods look up the slot, forward to the callbacks, track key repeats and axis changes,
 * and can inject converted system keys through Instrumentation. destroy undoes init for the same
 * application context, after which getInstance runs init again.
 */
package com.syrevo.box.tools;

import android.app.Instrumentation;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.IntentFilter;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 手柄控制类，管理已连接的手柄设备
 */
public class BoxContorl {
    /*--------------------多手柄支持-----------------*/
    boolean convertSysKey = false;
    /**
     * Created lazily by getInstance and never cleared; destroy only resets appContext, so the same
     * object is reinitialised later.
     */
    private static BoxContorl instance = null;
    /**
     * Key index of the last ACTION_DOWN and the number of downs it has had in a row, together with
     * the counter below; shared by all slots and reset to 0 on any ACTION_UP.
     */
    private int lastKeyIdx = 0;
    private int repeatCount = 0;
    /**
     * One receiver object registered under four separate filters in init and unregistered once in
     * destroy.
     */
    InputLinkChange linkChangeReceiver;
    /**
     * Its postInit is called at the end of the init thread, after the receivers and the proxy
     * request are in place.
     */
    BoxPlayHandleInterface playHandle = null;
    /**
     * Slot table: the index is the slot number handed to every callback, the value is the Android
     * input device id, or -1 when the slot is free; its eight entries line up with the joysticks
     * array.
     */
    int [] deviceSlots =new int[]{-1,-1,-1,-1,-1,-1,-1,-1};
    /**
     * Number of occupied slots; raised only when registerDevice fills a free slot and lowered when
     * devChange frees a slot whose device has gone.
     */
    int devCount = 0;
    /**
     * Device id to InputDevice for every present joystick-class device, rebuilt from empty on each
     * scan; the dispatchers use it to tell an absent device, which triggers a rescan, from a
     * present device that simply has no slot.
     */
    HashMap devicesById = new HashMap();
    /**
     * Only one listener is held; adding replaces the previous one.
     */
    LinkChangeInteface linkChangeListener = null;
    /**
     * Same mappings as joysticks but keyed by device id, returned as the live map by
     * getJoysByDevid.
     */
    HashMap joysByDevId = new HashMap();
    /**
     * Its sync key methods block and refuse the main application thread, so every use here runs on
     * a newly started thread.
     */
    Instrumentation instrumentation = new Instrumentation();
    /**
     * Mapping object per slot, parallel to deviceSlots; an entry stays in place after its slot is
     * freed.
     */
    private final JoystickBeans[] joysticks = new JoystickBeans[8];

    /**
     * Non-null means init has run; getInstance re-runs init when it is null, and destroy acts only
     * for a context whose application context is this same object.
     */
    private Context appContext;

    /**
     * Linear scan returning the first slot holding devid, or -1; e.g. with slots {5,-1,...},
     * findSlot(5) gives 0 and findSlot(9) gives -1.
     */
    private int findSlot(int devid){
        return findSlot(devid,deviceSlots);
    }

    /**
     * Static form so devChange can search an explicit slot array.
     */
    private static int findSlot(int devid,int[]  deviceSlots){
        for ( int i =0; i < deviceSlots.length; i++) {
            if(deviceSlots[i]==devid){
                return i;
            }
        }
        return -1;
    }
    /**
     * Runs only while appContext is null, so repeated getInstance calls do not register the
     * receiver twice. The work happens on a new thread; the device scan holds the instance lock so
     * it cannot interleave with the Bluetooth callback or a devChange retry. Any exception in that
     * thread is swallowed, and then the remaining registrations and postInit are skipped.
     */
    private void init(final Context context, final  BoxPlayHandleInterface ph){
        if(appContext==null){
            // The application context is stored rather than the caller's, which is why destroy
            // compares against ctx.getApplicationContext().
            appContext = context.getApplicationContext();
            this. playHandle = ph;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try{
                        // 与蓝牙回调、重试定时器互斥
                        synchronized (BoxContorl.this) {
                            int[] deviceIds = InputDevice.getDeviceIds();
                            // Cleared first so ids of devices removed since the last scan do not
                            // remain.
                            devicesById.clear();
                            for ( int i =0; i < deviceIds.length; i++) {
                                InputDevice device =InputDevice.getDevice(deviceIds[i]);
                                // 8为触摸，16才是手柄；已拔出的设备为null
                                if (device == null || (device.getSources() & InputDevice.SOURCE_CLASS_JOYSTICK) == 0) {
                                    continue;
                                }
                                devicesById.put(deviceIds[i],device);
                                registerDevice(device);
                            }
                        }

                        //获取蓝牙适配器
                        final BluetoothAdapter bluetoothAdapter =
                                BluetoothAdapter.getDefaultAdapter();
                        // Registering one receiver under several filters lets the single
                        // unregisterReceiver call in destroy remove all of them.
                        linkChangeReceiver = new InputLinkChange(BoxContorl.this);
                        IntentFilter filter = new IntentFilter();
                        filter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
                        context.registerReceiver(linkChangeReceiver,filter);
                        filter = new IntentFilter();
                        filter.addAction("android.hardware.usb.action.USB_DEVICE_ATTACHED");
                        context.registerReceiver(linkChangeReceiver,filter);
                        filter = new IntentFilter();
                        filter.addAction(SdkUtil.JOYSTICK_CONFIG_CHANGE);
                        context.registerReceiver(linkChangeReceiver,filter);
                        if(bluetoothAdapter!=null  ) {
                            // 4: 蓝牙输入设备配置文件
                            bluetoothAdapter.getProfileProxy(context, serviceListener, 4);
                            filter = new IntentFilter();
                            filter.addAction("android.bluetooth.input.profile.action.CONNECTION_STATE_CHANGED");
                            context.registerReceiver(linkChangeReceiver,filter);
                        }
                        // Called once the receivers and the proxy request are done, not when the
                        // Bluetooth proxy has actually connected.
                        if(playHandle!=null){
                            playHandle.postInit();
                        }
                    }catch (Exception ex){
                    }
                }
            }).start();

        }
    }

    // 9001/9006/9018 回调对应类型的运动事件，其余值按按键回调
    private static boolean dispatchAxis(int devId, BoxPlayCommandInterface  playCommand, int valueType, int valueType1, int code,
                                        int code1, boolean isupdate, boolean isupdate1, int value, int value1, int lastValue, int lastValue1){
        // These three types report both axes of the pair in one call with sub-type 1, 3 or 2,
        // whichever of the two axes changed.
        switch (valueType) {
            case 9001:
                return playCommand.playJoystickGenericMotionEvent(devId,1,value,value1, lastValue, lastValue1);
            case 9006:
                return playCommand.playJoystickGenericMotionEvent(devId,3,value,value1, lastValue, lastValue1);
            case 9018:
                return playCommand.playJoystickGenericMotionEvent(devId,2,value,value1, lastValue, lastValue1);
            // Any other type reports each axis of the pair on its own as a key-style event, only
            // if that axis changed and its type is positive; when both fire, the second call's
            // result wins. E.g. valueType 0 with isupdate true sends nothing and, if the second
            // axis did not change, returns false.
            default:
                boolean res =false;
                if(isupdate) {
                    if(valueType>0){
                        res = playCommand.playJoystickGenericMotionEventKey(devId,
                                valueType, code, value, lastValue);
                    }
                }
                if(isupdate1) {
                    if(valueType1>0){
                        res = playCommand.playJoystickGenericMotionEventKey(devId,
                                valueType1, code1, value1, lastValue1);
                    }
                }
                return res;
        }
    }

    /**
     * Binds a device to a slot: reuses the slot already holding its id, else takes the first free
     * slot, else overwrites the last slot. E.g. with slots holding ids 10..17 and new id 20, slot
     * 7 changes from 17 to 20 and devCount stays 8. The mapping comes from GamepadDefinition by
     * input type, falling back to JoystickBeans.getdef(), and the listener is told on every call,
     * re-registrations included. The lock is reentrant, so calls from the synchronized scans do
     * not block.
     */
    private synchronized boolean registerDevice(InputDevice device) {
        JoystickBeans devKey=GamepadDefinition.getInstance().getDevKey(SdkUtil.getInputType(device));
        if(devKey==null) devKey =JoystickBeans.getdef();
        int id = device.getId();
        //手柄 占用设备槽位  最多同时8个手柄设备
        int slot =-1;
        for ( int i =0; i < deviceSlots.length; i++) {
            if(deviceSlots[i]==id){
                slot=i;
                break;
            }
        }
        if(slot<0){
            for ( int i =0; i < deviceSlots.length; i++) {
                if(deviceSlots[i]<0){
                    slot=i;
                    break;
                }
            }
        }
        if(slot<0){
            slot =deviceSlots.length-1;
        }
        // Counts only a slot that goes from free to used, so re-registering a slotted device or
        // overwriting the last slot leaves devCount unchanged.
        if(deviceSlots[slot]<0){
            devCount++;
        }
        deviceSlots[slot] =device.getId();
        joysticks[slot] = devKey;
        joysByDevId.put(device.getId(),devKey);
        if(this.linkChangeListener !=null){
            linkChangeListener.linkChange(device.getId(),devKey);
        }
        return true;
    }


    public static BoxContorl getInstance(final  Context context){
        return getInstance(context,null);
    }

    /**
     * Not synchronized: creates the instance on the first call and re-runs init whenever destroy
     * has cleared appContext; ph is ignored when the instance is already initialised, and the
     * single-argument form passes null.
     */
    public static BoxContorl getInstance(final  Context context, final  BoxPlayHandleInterface ph){
        if(instance==null){
            instance  =new BoxContorl();
            instance.init(context,ph);
        }else if(instance.appContext==null){
            instance.init(context,ph);
        }
        return instance;
    }


    public void addLinkChangesListener(LinkChangeInteface listener){
        this.linkChangeListener =listener;
    }
    /**
     * Re-registers every slotted device that InputDevice still returns, so each keeps its slot but
     * gets a freshly looked-up mapping and one listener notification; devices no longer returned
     * keep their slot here, since only devChange frees slots.
     */
    public synchronized void changeDevConfig() {
        for ( int i =0; i < deviceSlots.length; i++) {
            if(deviceSlots[i]>=0){
                InputDevice device =InputDevice.getDevice( deviceSlots[i]);
                if(device!=null)
                    registerDevice(device);
            }
        }
    }

    public boolean closeMouse(Context context) {
        return  SdkUtil.closeMouse(context);
    }

    /**
     * Tears down only for the same application context init stored; other contexts are ignored. It
     * closes the Bluetooth proxy, unregisters the receiver, cancels any retry and clears
     * appContext; slots, mappings and the listener are left as they are.
     */
    public void destroy(Context ctx){
        if(appContext !=ctx.getApplicationContext()){
            return;
        }
        if( bluetoothProfile!=null) {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter != null)
                bluetoothAdapter.closeProfileProxy(4, bluetoothProfile);
            bluetoothProfile =null;
        }
        ctx.unregisterReceiver(this.linkChangeReceiver);
        linkChangeReceiver = null;
        if(retryTimer!=null){
            retryTimer.cancel();
            retryTimer = null;
        }
        appContext =null;

    }

    /**
     * Rebuilds devicesById from the present joystick-class devices, then frees every slot whose id
     * is no longer among them. With retry set, every present joystick without a slot is
     * registered; if none was, a timer reruns devChange(true) after 3 seconds, and keeps
     * rescheduling itself every 3 seconds until a registration happens or destroy cancels it.
     * Synchronized, so the timer thread's run waits for the lock like any other caller.
     */
    public synchronized void devChange(boolean retry ){
        //获取设备ids
        int[] deviceIds = InputDevice.getDeviceIds();
        devicesById.clear();
        for ( int i =0; i < deviceIds.length; i++) {
            InputDevice device =InputDevice.getDevice(deviceIds[i]);
            // 8为触摸，16才是手柄；已拔出的设备为null
            if (device == null || (device.getSources() & InputDevice.SOURCE_CLASS_JOYSTICK) == 0) {
                continue;
            }
            devicesById.put(deviceIds[i],device);
        }
        for ( int i =0; i < deviceSlots.length; i++) {
            if(deviceSlots[i]>=0 && !devicesById.containsKey(deviceSlots[i])){
                deviceSlots[i]=-1;
                devCount--;
            }
        }
        if(retry) {
            boolean hasdev=false;
            // Walks the raw id list and checks the joystick bit again, because devicesById marks
            // presence but not slot membership.
            for (int i = 0; i < deviceIds.length; i++) {
                int fslot=findSlot(deviceIds[i],deviceSlots);
                if(fslot<0) {
                    InputDevice device = InputDevice.getDevice(deviceIds[i]);
                    // 8为触摸，16才是手柄
                    if (device != null && (device.getSources() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0) {
                        registerDevice(device);
                        hasdev=true;
                    }
                }
            }
            if(!hasdev) {
                // Any pending retry is cancelled first, so at most one retry timer is outstanding.
                if(retryTimer!=null){
                    retryTimer.cancel();
                }
                retryTimer = new Timer();
                retryTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        devChange(true);
                    }
                }, 3*1000);
            }
        }
    }

    /**
     * Pending rescan timer; each Timer owns one background thread, which cancel stops.
     */
    private Timer retryTimer = null;
    /**
     * Returns true when the event was consumed. The slot-level hook
     * playJoystickGenericMotionEvent(slot, event) is asked first, and only if it declines does the
     * per-axis comparison run, and only for ACTION_MOVE. Not synchronized, while axisStates and
     * lastOwner are per-instance state.
     */
    public boolean dispatchGenericMotionEvent(Object owner,BoxPlayCommandInterface  playCommand, MotionEvent event) {
        // Check that the event came from a joystick since a generic motion event
        // could be almost anything.
        if ((event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) == 0) {
            return false;
        }
        int devid = event.getDeviceId();
        int devslot  =findSlot(devid);
        // An unslotted device absent from devicesById prompts a rescan with retry; one that is
        // present but unslotted is just not consumed.
        if(devslot<0) {
            if(!devicesById.containsKey(devid)){
                devChange(true);
            }
            return false;            //手柄 不在
        }
        if(playCommand==null) {
            return false;
        }
        if(playCommand.playJoystickGenericMotionEvent(devslot,event)){
            return true;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:

                // Axis history belongs to one owner: when a different owner dispatches, every
                // slot's stored values are dropped, so that owner's first move only seeds values.
                if (lastOwner == null || !lastOwner.equals(owner)) {
                    lastOwner = owner;
                    axisStates = new HashMap();
                }

                final InputDevice inputDevice = event.getDevice();
                // A move whose device can no longer be resolved is reported as consumed without
                // any dispatch.
                if (inputDevice == null) {
                    return true;
                }

                //设备 数据采集
                //方向
                int ori_hat_x = (int) (event.getAxisValue(MotionEvent.AXIS_HAT_X) * joystickPrecision);
                // Each axis float is scaled by joystickPrecision and truncated toward zero; with
                // the default 100 a stick at 0.456 becomes 45 and -0.456 becomes -45, so moves
                // smaller than 1/precision do not count as a change.
                int ori_hat_y = (int) (event.getAxisValue(MotionEvent.AXIS_HAT_Y) * joystickPrecision);
                int ori_x = (int) (event.getAxisValue(MotionEvent.AXIS_X) * joystickPrecision);
                int ori_rx = (int) (event.getAxisValue(MotionEvent.AXIS_RX) * joystickPrecision);
                int ori_y = (int) (event.getAxisValue(MotionEvent.AXIS_Y) * joystickPrecision);
                int ori_ry = (int) (event.getAxisValue(MotionEvent.AXIS_RY) * joystickPrecision);
                int ori_z = (int) (event.getAxisValue(MotionEvent.AXIS_Z) * joystickPrecision);
                int ori_rz = (int) (event.getAxisValue(MotionEvent.AXIS_RZ) * joystickPrecision);

                int ori_lt = (int) (event.getAxisValue(MotionEvent.AXIS_LTRIGGER) * joystickPrecision);
                int ori_rt = (int) (event.getAxisValue(MotionEvent.AXIS_RTRIGGER) * joystickPrecision);
                //阀门
                int ori_gas= (int) (event.getAxisValue(MotionEvent.AXIS_GAS) * joystickPrecision);
                int ori_brake= (int) (event.getAxisValue(MotionEvent.AXIS_BRAKE) * joystickPrecision);

                // Flags mark axes whose scaled value differs from the stored one; the last values
                // stay 0 for axes that did not change.
                boolean updatex = false, updatey = false, updatez = false, updaterx = false, updatery = false, updaterz = false, updatehx = false, updatehy = false,updatelt = false,updatert = false,updatebrake = false,updategas = false;
                int hat_x = 0;
                int hat_y = 0;
                int x = 0;
                int rx = 0;
                int y = 0;
                int ry = 0;
                int z = 0;
                int rz = 0;
                int lt=0;
                int rt=0;
                int brake=0;
                int gas=0;

                int lasthat_x=0;
                int lasthat_y=0;
                int lastx=0;
                int lastrx=0;
                int lasty=0;
                int lastry=0;
                int lastz=0;
                int lastrz=0;
                int lastlt=0;
                int lastrt=0;
                int lastbrake=0;
                int lastgas=0;

                // Stored values are keyed by slot number, so a device that takes over a slot
                // compares against the previous occupant's values.
                Map aStates = (Map) axisStates.get(devslot);

                // The first move for a slot under the current owner only records every axis and
                // reports consumed, so no change is sent against an unknown earlier value.
                if (aStates == null) {
                    aStates = new HashMap();
                    aStates.put(MotionEvent.AXIS_X,ori_x);
                    aStates.put(MotionEvent.AXIS_Y ,ori_y);
                    aStates.put(MotionEvent.AXIS_RX,ori_rx);
                    aStates.put(MotionEvent.AXIS_RY,ori_ry);
                    aStates.put(MotionEvent.AXIS_Z,ori_z);
                    aStates.put(MotionEvent.AXIS_RZ,ori_rz);
                    aStates.put(MotionEvent.AXIS_HAT_X,ori_hat_x);
                    aStates.put(MotionEvent.AXIS_HAT_Y,ori_hat_y);
                    aStates.put(MotionEvent.AXIS_LTRIGGER,ori_lt);
                    aStates.put(MotionEvent.AXIS_RTRIGGER,ori_rt);
                    aStates.put(MotionEvent.AXIS_BRAKE,ori_brake);
                    aStates.put(MotionEvent.AXIS_GAS,ori_gas);
                    axisStates.put(devslot,aStates);
                    return true;
                }else{
                    // Each axis keeps the same pattern: compare with the stored value, keep the
                    // old one as its last value, store the new one; the unboxing relies on every
                    // key having been seeded above.
                    if(((int)aStates.get(MotionEvent.AXIS_LTRIGGER))!=ori_lt){
                        updatelt=true;
                        lastlt = ((int)aStates.get(MotionEvent.AXIS_LTRIGGER));
                        aStates.put(MotionEvent.AXIS_LTRIGGER,ori_lt);
                    }
                    if(((int)aStates.get(MotionEvent.AXIS_RTRIGGER))!=ori_rt){
                        updatert=true;
                        lastrt = ((int)aStates.get(MotionEvent.AXIS_RTRIGGER));
                        aStates.put(MotionEvent.AXIS_RTRIGGER,ori_rt);
                    }
                    if(((int)aStates.get(MotionEvent.AXIS_BRAKE))!=ori_brake){
                        updatebrake=true;
                        lastbrake = ((int)aStates.get(MotionEvent.AXIS_BRAKE));
                        aStates.put(MotionEvent.AXIS_BRAKE,ori_brake);
                    }
                    if(((int)aStates.get(MotionEvent.AXIS_GAS))!=ori_gas){
                        updategas=true;
                        lastgas = ((int)aStates.get(MotionEvent.AXIS_GAS));
                        aStates.put(MotionEvent.AXIS_GAS,ori_gas);
                    }

                    if(((int)aStates.get(MotionEvent.AXIS_X))!=ori_x){
                        updatex=true;
                        lastx = ((int)aStates.get(MotionEvent.AXIS_X));
                        aStates.put(MotionEvent.AXIS_X,ori_x);
                    }
                    if(((int)aStates.get(MotionEvent.AXIS_Y ))!=ori_y){
                        updatey=true;
                        lasty = ((int)aStates.get(MotionEvent.AXIS_Y));
                        aStates.put(MotionEvent.AXIS_Y,ori_y);
                    }
                    if(((int)aStates.get(MotionEvent.AXIS_RX))!=ori_rx){
                        updaterx = true;
                        lastrx = ((int)aStates.get( MotionEvent.AXIS_RX));
                        aStates.put(MotionEvent.AXIS_RX,ori_rx);
                    }
                    if(((int)aStates.get(MotionEvent.AXIS_RY))!=ori_ry){
                        updatery = true;
                        lastry = ((int)aStates.get(  MotionEvent.AXIS_RY));
                        aStates.put(MotionEvent.AXIS_RY,ori_ry);
                    }
                    if(((int)aStates.get(MotionEvent.AXIS_Z))!=ori_z){
                        updatez = true;
                        lastz = ((int)aStates.get(  MotionEvent.AXIS_Z));
                        aStates.put(MotionEvent.AXIS_Z,ori_z);
                    }
                    if(((int)aStates.get(MotionEvent.AXIS_RZ))!=ori_rz){
                        updaterz = true;
                        lastrz = ((int)aStates.get(  MotionEvent.AXIS_RZ));
                        aStates.put(MotionEvent.AXIS_RZ,ori_rz);
                    }
                    if(((int)aStates.get(MotionEvent.AXIS_HAT_X))!=ori_hat_x){
                        updatehx = true;
                        lasthat_x = ((int)aStates.get(  MotionEvent.AXIS_HAT_X));
                        aStates.put(MotionEvent.AXIS_HAT_X,ori_hat_x);
                    }
                    if(((int)aStates.get(MotionEvent.AXIS_HAT_Y))!=ori_hat_y){
                        updatehy = true;
                        lasthat_y = ((int)aStates.get(  MotionEvent.AXIS_HAT_Y));
                        aStates.put(MotionEvent.AXIS_HAT_Y,ori_hat_y);
                    }
                    // Current values are copied for all axes, changed or not, so a paired dispatch
                    // can send both axes of a pair.
                    hat_x = ori_hat_x;
                    hat_y = ori_hat_y;
                    x = ori_x;
                    rx = ori_rx;
                    y = ori_y;
                    ry = ori_ry;
                    z = ori_z;
                    rz = ori_rz;
                    lt= ori_lt;
                    rt= ori_rt;
                    brake= ori_brake;
                    gas= ori_gas;
                }


                // 结果取最后一组有变化的轴的回调结果
                boolean isupdated=false;
                // Pairs are sent using the slot mapping's area types: left stick, right stick,
                // Z/RZ, hat, triggers, then brake and gas. E.g. if only AXIS_Y moves from 0 to 50
                // and joyAreaX is 9001, one motion call sends values (x, 50) with lasts (0, 0). If
                // no pair changed, the method returns false.
                if(updatex||updatey){
                    isupdated = dispatchAxis(devslot, playCommand,joysticks[devslot].joyAreaX,joysticks[devslot].joyAreaY,MotionEvent.AXIS_X, MotionEvent.AXIS_Y, updatex, updatey, x, y,lastx, lasty);
                }
                if(updaterx||updatery){
                    isupdated = dispatchAxis(devslot, playCommand,joysticks[devslot].joyAreaRx,joysticks[devslot].joyAreaRy,MotionEvent.AXIS_RX,MotionEvent.AXIS_RY, updaterx, updatery, rx, ry,lastrx,lastry);
                }
                if(updatez||updaterz){
                    isupdated = dispatchAxis(devslot,  playCommand,joysticks[devslot].joyAreaZ,joysticks[devslot].joyAreaRz, MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ, updatez, updaterz, z, rz,lastz,lastrz);
                }
                if(updatehx||updatehy){
                    isupdated = dispatchAxis(devslot,  playCommand,joysticks[devslot].joyAreaHx,joysticks[devslot].joyAreaHy, MotionEvent.AXIS_HAT_X, MotionEvent.AXIS_HAT_Y, updatehx, updatehy, hat_x, hat_y,lasthat_x,lasthat_y);
                }
                if(updatelt||updatert){
                    isupdated = dispatchAxis(devslot, playCommand,joysticks[devslot].joyAreaLt,joysticks[devslot].joyAreaRt,MotionEvent.AXIS_LTRIGGER,MotionEvent.AXIS_RTRIGGER, updatelt, updatert, lt, rt,lastlt,lastrt);
                }
                if(updatebrake||updategas){
                    isupdated = dispatchAxis(devslot, playCommand,joysticks[devslot].joyAreaBr,joysticks[devslot].joyAreaGas, MotionEvent.AXIS_BRAKE, MotionEvent.AXIS_GAS, updatebrake, updategas, brake, gas,lastbrake,lastgas);
                }
              return isupdated;
        }
        // Actions other than ACTION_MOVE are never consumed here.
        return false;
    }

    /**
     * Slot number to a map of axis id to last scaled value; null until the first ACTION_MOVE and
     * replaced whenever the owner changes.
     */
    Map axisStates = null;
    /**
     * Compared with equals, so equal but distinct owners share axis history.
     */
    private Object lastOwner;

    /**
     * Translates the key code through the slot's mapping into a key index; keys without one return
     * false untouched. Callbacks get the first chance to consume, then the optional system-key
     * conversion.
     */
    public boolean dispatchKeyEvent(Object owner,BoxPlayCommandInterface  playCommand, KeyEvent event){
        InputDevice  inputDevice = event.getDevice();
        if (inputDevice==null || (inputDevice.getSources() & InputDevice.SOURCE_CLASS_JOYSTICK) == 0) {
            return false;
        }
        int devid = event.getDeviceId();
        int keycode = event.getKeyCode();
        int devslot  =findSlot(devid);
        if(devslot<0) {
            if(!devicesById.containsKey(devid)){
                devChange(true);
            }
            return false;            //手柄 不在
        }
        Integer keyNum =  joysticks[devslot].getKeyIdx(keycode);
        if(keyNum !=null) {
            if(playCommand!=null) {
                boolean isup=false;
                switch (event.getAction()) {
                    case KeyEvent.ACTION_DOWN:
                        // Consecutive downs of the same index count up: holding a button gives
                        // downs with counts 1, 2, 3 and so on, and from the second onward
                        // PlayLongPressKeyDown is tried first with PlayKeyDown as fallback. A
                        // different index restarts the count at 1, and event.getRepeatCount is not
                        // used.
                        if (lastKeyIdx == keyNum) {
                            repeatCount++;
                        } else {
                            lastKeyIdx = keyNum;
                            repeatCount = 1;
                        }
                        if (repeatCount >1) {
                            isup = playCommand.PlayLongPressKeyDown(devslot, keyNum, repeatCount, event);
                            if (!isup)
                                isup = playCommand.PlayKeyDown(devslot, keyNum, event);
                        } else {
                            isup = playCommand.PlayKeyDown(devslot, keyNum, event);
                        }
                        break;
                    case KeyEvent.ACTION_UP:
                        // Any release resets the shared counter, whichever key is released.
                        lastKeyIdx =0;
                        repeatCount =0;
                        isup = playCommand.PlayKeyUP(devslot, keyNum, event);
                        break;
                }
                if (isup) return true;
            }
            // Reached only when the callbacks declined or playCommand is null. Indices in this set
            // get a system key code; any other index keeps the original code and then falls
            // through unconsumed.
            if(convertSysKey) {
                // 手柄按键序号转换为系统按键
                switch (keyNum) {
                    case 9000:
                        keycode = KeyEvent.KEYCODE_HOME;
                        break;
                    case 9001:
                    case 9006:
                    case 9018:
                        keycode = KeyEvent.KEYCODE_DPAD_UP;
                        break;
                    case 9002:
                    case 9007:
                    case 9019:
                        keycode = KeyEvent.KEYCODE_DPAD_DOWN;
                        break;
                    case 9003:
                    case 9008:
                    case 9020:
                        keycode = KeyEvent.KEYCODE_DPAD_LEFT;
                        break;
                    case 9004:
                    case 9009:
                    case 9021:
                        keycode = KeyEvent.KEYCODE_DPAD_RIGHT;
                        break;
                    case 9005:
                        keycode = KeyEvent.KEYCODE_BUTTON_C;
                        break;
                    case 9010:
                        keycode = KeyEvent.KEYCODE_DPAD_CENTER;
                        break;
                    case 9011:
                        keycode = KeyEvent.KEYCODE_BACK;
                        break;
                    case 9012:
                        keycode = KeyEvent.KEYCODE_BUTTON_X;
                        break;
                    case 9013:
                        keycode = KeyEvent.KEYCODE_BUTTON_Y;
                        break;
                    case 9014:
                        keycode = KeyEvent.KEYCODE_BUTTON_L1;
                        break;
                    case 9015:
                        keycode = KeyEvent.KEYCODE_PAGE_UP;
                        break;
                    case 9016:
                        keycode = KeyEvent.KEYCODE_BUTTON_R1;
                        break;
                    case 9017:
                        keycode = KeyEvent.KEYCODE_PAGE_DOWN;
                        break;
                    case 9022:
                        keycode = KeyEvent.KEYCODE_BUTTON_Z;
                        break;
                    case 9023:
                        keycode = KeyEvent.KEYCODE_BUTTON_SELECT;
                        break;
                    case 9024:
                        keycode = KeyEvent.KEYCODE_BUTTON_START;
                        break;
                }
                // Injection happens only when the code actually changes; e.g. a button whose own
                // code is already KEYCODE_BACK and whose index is 9011 is not reinjected, and
                // false lets the system handle it.
                if (event.getKeyCode() != keycode) {
                    final KeyEvent converted = new KeyEvent(event.getDownTime(), event.getEventTime(),
                            event.getAction(), keycode, event.getRepeatCount(), event.getMetaState());
                    // The injection thread runs without waiting, so true is returned before the
                    // key reaches the system. A converted down is sent as a full down-up pair and
                    // a converted up as itself, so one press gives down, up, up for the new code;
                    // errors are swallowed.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                switch (converted.getAction()) {
                                    case KeyEvent.ACTION_DOWN:
                                        instrumentation.sendKeyDownUpSync(converted.getKeyCode());
                                        break;
                                    case KeyEvent.ACTION_UP:
                                        instrumentation.sendKeySync(converted);
                                        break;
                                }
                            } catch (Exception ex) {
                            }
                        }
                    }).start();


                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Null until the proxy connects, and again after a disconnect or destroy.
     */
    public   BluetoothProfile getBluetoothProfile() {
        return  bluetoothProfile;
    }
    public int getDevcount() {
        return this.devCount;
    }
    public Instrumentation getInstrumentation() {
        return instrumentation;
    }
    public HashMap getJoysByDevid() {
        return this.joysByDevId;
    }
    /**
     * Slots 0 to 7 return their mapping, ids of 8 or more return null; a freed slot still returns
     * its last mapping.
     */
    public JoystickBeans getJoystick(int id) {
        return  id<8 ? joysticks[id]:null;
    }
    /**
     * Scale for axis values; baselines stored under the old factor are compared with values under
     * the new one, so the next move after a change can report every axis as changed.
     */
    private int joystickPrecision=100;

    public int getJoystickPrecision() {
        return  joystickPrecision;
    }

    /**
     * Returns the lowest occupied slot index, not a device id, or -1 when no slot is occupied.
     */
    public int getParentDevid() {
        for ( int i =0; i < deviceSlots.length; i++) {
            if(deviceSlots[i]>=0){
                return i;
            }
        }
        return -1;
    }

    public BoxPlayHandleInterface getPlayHandle() {
        return playHandle;
    }

    public  boolean isConvertSysKey() {
        return convertSysKey;
    }

    /**
     * Clears the listener whatever argument is passed.
     */
    public void removeLinkChangesListener(LinkChangeInteface listener){
        this.linkChangeListener=null;
    }

    /**
     * Injects a down-up pair for the given key code on a new thread; failures are swallowed and
     * the caller does not wait.
     */
    public void sendKeyEvent(final int s) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    instrumentation.sendKeyDownUpSync(s);
                } catch (Exception ex) {
                }
            }
        }).start();
    }

    /**
     * Takes effect for key events dispatched afterwards.
     */
    public void setConvertSysKey(boolean v) {
        this.convertSysKey = v;
    }

    public void setJoystickPrecision(int v) {
        this.joystickPrecision  =  v;
    }

    /**
     * Replaces the handle only; postInit is not called for it.
     */
    public void setPlayHandle(BoxPlayHandleInterface ph) {
          this.playHandle  =ph;
    }

    /**
     * With isall false, calls SdkUtil.wakeMouse for every occupied slot, each with its own mapping
     * translating keydownUp into axis codes and keyPress and keywake into key codes, ignores the
     * results and returns true. With isall true, only the lowest occupied slot is used and its
     * result returned; false when no slot is occupied.
     */
    public  boolean wakeMouse(Context ctx, boolean isall, int keydownUp, int keyPress,  int keywake) {
        if(!isall){
            for ( int i =0; i < deviceSlots.length; i++) {
                if(deviceSlots[i]>=0){

                    SdkUtil.wakeMouse(ctx, deviceSlots[i],
                            joysticks[i].getJoyX(keydownUp),
                            joysticks[i].getJoyY(keydownUp),
                            joysticks[i].getKeyCode(keyPress),
                            joysticks[i].getKeyCode(keywake));
                }
            }
            return true;
        }else {
            int devslot =  getParentDevid();
            if (devslot >= 0) {
                return SdkUtil.wakeMouse(ctx, deviceSlots[devslot],
                        joysticks[devslot].getJoyX(keydownUp),
                        joysticks[devslot].getJoyY(keydownUp),
                        joysticks[devslot].getKeyCode(keyPress),
                        joysticks[devslot].getKeyCode(keywake));
            }
        }
        return false;
    }


    /**
     * Set by the service listener below, cleared on disconnect or in destroy.
     */
    BluetoothProfile bluetoothProfile =null;

    //获取连接类型的代理对象  实现对应接口
    final BluetoothProfile.ServiceListener serviceListener = new BluetoothProfile.ServiceListener() {
        // 连接被打开的时候调用该回调函数
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            // Holds the instance lock so this rescan cannot interleave with init's scan or
            // devChange. Only the first connection while no proxy is held rescans; devices found
            // are registered but stale slots are not freed here.
            synchronized (BoxContorl.this) {
                if(bluetoothProfile ==null) {
                    bluetoothProfile = proxy;
                    //获取设备ids
                    int[] deviceIds = InputDevice.getDeviceIds();
                    devicesById.clear();
                    for (int i = 0; i < deviceIds.length; i++) {
                        InputDevice device = InputDevice.getDevice(deviceIds[i]);
                        // 8为触摸，16才是手柄；已拔出的设备为null
                        if (device == null || (device.getSources() & InputDevice.SOURCE_CLASS_JOYSTICK) == 0) {
                            continue;
                        }
                        devicesById.put(deviceIds[i], device);
                        registerDevice(device);
                    }
                }
            }
        }

        // 连接掉的时候会调用该回调函数
        @Override
        public void onServiceDisconnected(int profile) {
            // Cleared without the lock and without touching slots, so the next onServiceConnected
            // performs a fresh rescan.
            bluetoothProfile = null;
        }
    };





}
