/*
 * Runs a started Android service that connects to one Bluetooth LE device, sends it commands and
 * turns its notifications into app-wide broadcasts. A connection goes through these steps:
 * onStartCommand receives a device address, startConnect opens GATT, the callback starts service
 * discovery, then enables notifications and stores the write characteristic in writeTo. Writes
 * pass through a queue that runs one GATT operation at a time, and each read or write callback
 * releases the next one. Incoming frames are decoded into six channel temperatures and checked
 * against per-channel limits in ch, which can raise alarms, play sounds and append lines to a
 * recording file. A countdown timer and alarm playback run on java.util.Timer threads and share
 * the service's fields.
 */
package abix.it11;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class BluetoothLeService extends Service {
    private final static String TAG = BluetoothLeService.class.getSimpleName();
    private static final String NOTIF_CHANNEL_ID = "Channel_Id";
    private static final int NOTIF_ID = 1;


    /**
     * Internal connection states. get_stat reports "1" only when mConnectionState is
     * STATE_CONNECTED.
     */
    private final static int STATE_DISCONNECTED = 0;
    private final static int STATE_CONNECTING   = 1;
    private final static int STATE_CONNECTED    = 2;

    /**
     * Actions broadcast to receivers. A successful connection sends them in this order:
     * GATT_CONNECTED, GATT_SERVICES_DISCOVERED, then GATT_CONNECTED_2. Commands can only be
     * written after GATT_CONNECTED_2, because writeTo is set just before it.
     */
    public final static String ACTION_GATT_CONNECTED           = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED        = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_GATT_CONNECTED_2         = "com.example.bluetooth.le.ACTION_GATT_CONNECTED_2";
    public final static String ACTION_DATA_AVAILABLE           = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
    public final static String ACTION_GATT_ERROR               = "com.example.bluetooth.le.ACTION_GATT_ERROR";
    public final static String ACTION_BLE_FOUND                = "com.example.bluetooth.le.ACTION_BLE_FOUND";
    public final static String ACTION_CURR_STAT                = "com.example.bluetooth.le.ACTION_CURR_STAT";
    public final static String ACTION_TIMER_TICK               = "com.example.bluetooth.le.ACTION_TIMER_TICK";
    public final static String ACTION_TIMER_ALARM              = "com.example.bluetooth.le.ACTION_TIMER_ALARM";
    public final static String ACTION_TEMP_ALARM               = "com.example.bluetooth.le.ACTION_TEMP_ALARM";
    public final static String ACTION_WRITE_ERROR              = "com.example.bluetooth.le.ACTION_WRITE_ERROR";
    public final static String ACTION_SAVE_STAT                ="com.example.bluetooth.le.ACTION_SAVE_STAT";

    /**
     * Extra keys. Every broadcast carries the device address under BT_ADDR, and most also carry a
     * string payload under EXTRA_DATA.
     */
    public final static String BT_ADDR    = "com.example.bluetooth.le.BT_ADDR";
    public final static String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";

    public static final String TEMP_UNIT_C = "\u2103";
    public static final String TEMP_UNIT_F = "\u2109";

    /**
     * The notify characteristic delivers incoming frames and commands are written to the write
     * characteristic, both under UUID_SERVICE. The 2902 descriptor is the standard client
     * configuration descriptor, and setCharacteristicNotification writes it to turn notifications
     * on.
     */
    public final static UUID UUID_NOTIFY_CHARACTERISTIC =
            UUID.fromString("0000FFB2-0000-1000-8000-00805f9b34fb");
    public final static UUID UUID_NOTIFY_DESCRIPTOR =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_SERVICE =
            UUID.fromString("0000FFB0-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_WRITE_CHARACTERISTIC =
            UUID.fromString("0000FFB1-0000-1000-8000-00805f9b34fb");

    Context mContext;

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    private BluetoothDevice mBluetoothDevice;
    private int mConnectionState = STATE_DISCONNECTED;
    private BluetoothLeScanner mBluetoothScaner;
    private String mBluetoothDeviceAddress;

    /**
     * True while a queued GATT command is in flight. nextCommand does nothing while it is set, and
     * completedCommand clears it.
     */
    private boolean commandQueueBusy;
    private BroadcastReceiver mReceiver;
    /**
     * Pending GATT commands. The head stays in the queue while it runs and is removed only by
     * completedCommand, so queue size includes the running command. The methods that touch it are
     * synchronized, because commands are queued on the main thread and completed by GATT callbacks.
     */
    private Queue<Runnable> commandQueue = new LinkedList<>();
    int nrTries = 0;
    int MAX_TRIES = 2;

    /**
     * This Handler is created during field initialisation, so queued commands run on the looper of
     * the thread that constructs the service.
     */
    Handler bleHandler = new Handler();
    boolean isRetrying = false;

    /**
     * Stays null until services are discovered, and is set back to null on disconnect or error.
     * Every command sender checks it before building a frame.
     */
    BluetoothGattCharacteristic writeTo = null;
    byte[] lastCommand = null;

    /**
     * reconnect is set false by the disconnect and exit actions, so the next disconnect callback
     * does not reconnect; startConnect sets it true again. inexit makes every broadcastUpdate
     * return without sending. incall set to 1 mutes alarm playback.
     */
    boolean iam_started = false;
    boolean reconnect = true;
    boolean inexit = false;
    int incall = 0;


    ///////////////////////////////////////////////////////////////////////////////////
    private final BluetoothGattCallback mGattCallback =   //Implementations of the callback functions
            new BluetoothGattCallback() {
                @Override                 //connected to the server and service discovery has been initiated.
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                    String intentAction;
                    Config.log("StateChange: newState="+newState+" status="+status);

                    // Any status other than GATT_SUCCESS goes to the error branch, whatever
                    // newState says.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        if (newState == BluetoothProfile.STATE_CONNECTED) {  // phase 2
                            intentAction = ACTION_GATT_CONNECTED;
                            mConnectionState = STATE_CONNECTED;
                            broadcastUpdate(intentAction,mBluetoothDevice.getAddress());              // broadcast phase 2
                            // Service discovery is started inside the argument of the following
                            // log call, so deleting that log statement would stop discovery, and
                            // no later connection step would happen.
                            Config.log("Connected to GATT server.");
                            //Attempt to start service discovery
                            Config.log("Attempting to start service discovery:" + gatt.discoverServices());

                        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {     // phase 1
                            // An active recording is finalised before the link state changes, so
                            // the file header gets its stop time and the file is renamed.
                            if(save_stat==1) stopSave();  save_stat=0;
                            writeTo=null;
                            intentAction = ACTION_GATT_DISCONNECTED;
                            mConnectionState = STATE_DISCONNECTED;
                            Config.log("D I S C O N N E C T E D   Disconnected from GATT server.");
                            broadcastUpdate(intentAction,mBluetoothDevice.getAddress());              // broadcast phase 1

                            // The old GATT object is closed before startConnect, because
                            // startConnect replaces mBluetoothGatt with a new connection object.
                            gatt.close();
                            if(reconnect)  startConnect(mBluetoothDevice);
                        }
                    } else {
                        // The error branch sends the numeric status as the broadcast payload, then
                        // closes the GATT object and reconnects just like a normal disconnect.
                        mConnectionState = STATE_DISCONNECTED;
                        intentAction = ACTION_GATT_ERROR;
                        Config.log("ERROR: "+status);
                        broadcastUpdate(intentAction,mBluetoothDevice.getAddress(),""+status);

                        gatt.close();
                        writeTo=null;
                        if(reconnect && (mConnectionState==STATE_DISCONNECTED))  startConnect(mBluetoothDevice);
                    }
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED,mBluetoothDevice.getAddress());    //phase 3

                        // Looks up the vendor service by UUID_SERVICE. Both characteristics used
                        // below are fetched from this service.
                        final BluetoothGattService serv = gatt.getService(UUID_SERVICE);  //Set Notify

                        // run() is called directly, so the 100 ms pause and the descriptor write
                        // happen on the GATT callback thread, not on a new thread.
                        new Runnable() {  public void run()      {    // phase 4 - read and expect notifications
                                try { TimeUnit.MILLISECONDS.sleep(100); } catch (Exception e) { Config.log("EX in pause: " + e); }
                                Config.log("Call setCharacteristicNotification ");
                                setCharacteristicNotification(serv.getCharacteristic(UUID_NOTIFY_CHARACTERISTIC), true);
                                // writeTo is assigned only after the notification request, and
                                // GATT_CONNECTED_2 is broadcast after that, so receivers can send
                                // commands once they see it.
                                writeTo = serv.getCharacteristic(UUID_WRITE_CHARACTERISTIC);

                                Config.log("** WRITE TO = " + writeTo);
                                broadcastUpdate(ACTION_GATT_CONNECTED_2,mBluetoothDevice.getAddress());// phase 5 - enable write
                            }
                        }.run();

                    } else {
                        Config.log("onServicesDiscovered received ERROR: " + status);
                    }
                }


                @Override
                //Callback reporting the result of a characteristic read operation.
                public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    // The queue is released even when the read failed, so one failed read cannot
                    // block the commands behind it.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        broadcastUpdate(ACTION_DATA_AVAILABLE,mBluetoothDevice.getAddress(), characteristic);
                    }
                     completedCommand();
                }

                @Override
                // call-back function.
                //Callback indicating the result of a characteristic write operation.
                public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    // Successful writes are echoed as ACTION_DATA_AVAILABLE with the written
                    // bytes. completedCommand always runs so the next queued write can start.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                          broadcastUpdate(ACTION_DATA_AVAILABLE,mBluetoothDevice.getAddress(), characteristic);
                    }
                    completedCommand();
                }

                @Override           // Callback
                public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                    // Notifications are not queued commands, so this callback leaves the command
                    // queue alone and only broadcasts and decodes the frame.
                    broadcastUpdate(ACTION_DATA_AVAILABLE,mBluetoothDevice.getAddress(), characteristic);
                }
            };
    //////////////////////////////////////////////////////////////////////////////////

    public synchronized boolean readCharacteristic(final BluetoothGattCharacteristic characteristic) {
         // Returns false without queueing when there is no GATT connection, the characteristic is
         // null, or it lacks the read property. In every one of those cases nothing is sent.
         if (mBluetoothGatt == null) {
              Log.e(TAG, "ERROR: Gatt is 'null', ignoring read request");
             return false;
        }
         if (characteristic == null) {
             Log.e(TAG, "ERROR: Characteristic is 'null', ignoring read request");
             return false;
         }
         // Check if characteristic is actually readable
         if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == 0) {
             Log.e(TAG, "ERROR: Characteristic cannot be read");
             return false;
         }
         // Enqueue the read command now that all checks have been passed
         boolean result = commandQueue.add(new Runnable() {
             @Override
             public void run() {
                 // A failed start counts as finished: retryCommand removes this command from the
                 // queue and starts the next one.
                 if(!mBluetoothGatt.readCharacteristic(characteristic)) {
                     Log.e(TAG, String.format("ERROR: readCharacteristic failed for characteristic: %s", characteristic.getUuid()));
                     nrTries++;
                     retryCommand();
                 } else {
                     Log.d(TAG, String.format("reading characteristic <%s>", characteristic.getUuid()));
                 }
             }
         });
         // Starts the queue only if adding succeeded. If another command is already in flight,
         // nextCommand returns at once and this one waits.
         if(result) { nextCommand(); } else { Log.e(TAG, "ERROR: Could not enqueue read characteristic command"); }
         return result;
     }

    /**
     * Same checks as readCharacteristic, but it requires PROPERTY_WRITE. The byte array is
     * captured and applied to the characteristic only when the command actually runs.
     */
    public synchronized boolean writeCharacteristic(final BluetoothGattCharacteristic characteristic, final byte[] bytesToWrite, final int writeType) {
        if (mBluetoothGatt == null) {
                 Config.log("ERROR: Gatt is 'null', ignoring write request");
                 return false;
        }
        if (characteristic == null) {
                 Config.log("ERROR: Characteristic is 'null', ignoring write request");
                 return false;
        }
        // Check if this characteristic actually has write property
        if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) == 0) {
            Config.log("ERROR: Characteristic cannot be written");
            return false;
        }
        // Enqueue the write command now all checks have been passed
        boolean result = commandQueue.add(new Runnable() {
            @Override
            public void run() {
                 // The value and write type are set on the shared characteristic object at run
                 // time, so a write queued earlier cannot overwrite the bytes of one queued later.
                 Config.log(String.format("TRY TO WRITE <%s> to: %s", bytesToHex(bytesToWrite), characteristic.getUuid()));
                     characteristic.setValue(bytesToWrite);
                     characteristic.setWriteType(writeType);
                     if(!mBluetoothGatt.writeCharacteristic(characteristic)) {
                          Config.log("ERROR: can't write");
                          nrTries++;
                          retryCommand();
                          // When the GATT call refuses the write, receivers get ACTION_WRITE_ERROR
                          // in addition to the queue moving on.
                          broadcastUpdate(ACTION_WRITE_ERROR, mBluetoothDeviceAddress,"cant write command");
                     } else {
                           Config.log("OK written");
                           // lastCommand holds the bytes of the most recent write the GATT stack
                           // accepted.
                           lastCommand = bytesToWrite;
                     }
            }
        });
        if(result) {     Config.log("OK: call nextCommand()");     nextCommand();  }
          else     {     Config.log("ERROR: Could not enqueue write characteristic command");   }
         return result;
    }

    /**
     * Starts the queue head unless a command is in flight. It peeks instead of polling so the head
     * stays in place until its callback or failure calls completedCommand.
     */
    private synchronized void nextCommand() {
        // If there is still a command being executed then bail out
        if(commandQueueBusy) { Config.log("nextCommand: queue busy - "+commandQueue.size());   return;   }
        // Check if there is something to do at all
        // Execute the next command in the queue
        if (mBluetoothGatt == null) {
            // Without a GATT object no queued command can run, so the whole queue is dropped.
            // Reads, writes and alarm-removal frames queued before the connection existed are
            // lost.
            Config.log("ERROR: GATT is 'null' for peripheral '" + mBluetoothDevice.getAddress() + "', clearing command queue");
            commandQueue.clear();
            commandQueueBusy = false;
            return;
        }
        if (commandQueue.size() > 0) {
            final Runnable bluetoothCommand = commandQueue.peek();
            commandQueueBusy = true;
            // Resets the attempt count for each new head command. The command bodies increment it
            // on failure.
            nrTries = 0;
            Config.log("nextCommand: run command - "+commandQueue.size());

            // Posting to bleHandler instead of running inline keeps the command off the GATT
            // callback thread that called completedCommand. Any exception is logged, but the busy
            // flag stays set.
            bleHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        bluetoothCommand.run();
                    } catch (Exception ex) {
                        Config.log("ERROR: Command exception for device '" + mBluetoothDevice.getName() + "' :  " + ex);
                    }
                }
            });
        }
    }

    /**
     * Clears the busy flag before removing the head and calling nextCommand. Otherwise nextCommand
     * would see the queue as busy and stall.
     */
    private synchronized void completedCommand() {
           Config.log("completedCommand - poll() - "+commandQueue.size());
         commandQueueBusy = false;
        isRetrying = false;
        commandQueue.poll();
        nextCommand();
    }

    /**
     * On failure the command is not run again: it is treated as completed, removed, and the next
     * command starts.
     */
    private void retryCommand() {
        completedCommand();
    }

     /**
      * Writes directly to GATT without the queue or the write-property check. It returns true once
      * the null checks pass, whether or not the write started.
      */
     public boolean writeCharacteristicDirect(BluetoothGattCharacteristic characteristic, byte[] bytesToWrite, int writeType) {
        if (mBluetoothGatt == null) {
            Log.e(TAG, "ERROR: Gatt is 'null', ignoring read request");
            return false;
        }
        if (characteristic == null) {
            Log.e(TAG, "ERROR: Characteristic is 'null', ignoring read request");
            return false;
        }
         characteristic.setValue(bytesToWrite);
         characteristic.setWriteType(writeType);
         if(!mBluetoothGatt.writeCharacteristic(characteristic)) {
                Config.log(String.format("ERROR: writeCharacteristic failed for characteristic: %s", characteristic.getUuid()));
                // Calling completedCommand here removes whatever is at the head of the shared
                // queue, even though this write was never queued.
                completedCommand();
         } else {
                Config.log(String.format("writing <%s> to characteristic <%s>", bytesToHex(bytesToWrite), characteristic.getUuid()));
                nrTries++;
         }
        return true;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        Config.log("BLE_Serv: onCreate");
        // The application context is kept in mContext.
        mContext = getApplicationContext();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Config.log("BLE_Serv: service onStartCommand");
        // iam_started only records that a start has happened. onDestroy resets it.
        if(iam_started==false) { iam_started=true;  inexit=false;
            Config.log("BLE_Serv: Threads started. iam_started = false");
            Config.log("BLE_Serv: Inintialized...");
        }
        inexit=false;

        String act = null;
        // Every request is a start intent whose "act" string picks one of the independent if
        // blocks below. A null intent or one without "act" only leads to the foreground call.
        if(intent != null && intent.hasExtra("act")) { act=intent.getStringExtra("act");   Config.log("___BLE_Serv ACT___ = " + act);  }

        if (act != null) {

            if(act.equals("get_stat")) {
                  // get_stat replies with an empty address when no device is chosen, and "1" or
                  // "0" for connected or not.
                  broadcastUpdate(ACTION_CURR_STAT, mBluetoothDevice!=null?mBluetoothDevice.getAddress():"", mConnectionState==STATE_CONNECTED?"1":"0");
            }

            if(act.equals("device")) {
                // "device" chooses a new device by address from the default adapter and connects
                // right away.
                mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                String deviceAddress = intent.getStringExtra("device");
                mBluetoothDevice = mBluetoothAdapter.getRemoteDevice(deviceAddress);
                if(mBluetoothDevice!=null) startConnect(mBluetoothDevice);
            }

            if(act.equals("connect")) { if(mBluetoothDevice!=null) startConnect(mBluetoothDevice); }

            if(act.equals("disconnect")) {
                // The recording is closed before disconnecting, and save_stat is reset so no
                // further frames are appended.
                if(save_stat==1) stopSave();  save_stat=0;
                if(mBluetoothGatt!=null)  {
                    reconnect = false;
                    // disconnect() leads to a disconnect callback, which closes GATT. In any other
                    // state GATT is closed directly. reconnect was cleared first, so no new
                    // connection follows.
                    if(mConnectionState==STATE_CONNECTED)  mBluetoothGatt.disconnect();   else mBluetoothGatt.close();
                }
            }

            if(act.equals("exit")) {
                // inexit is set first, so every later broadcast, including the disconnect
                // callback's, is suppressed.
                inexit=true;
                if(save_stat==1) stopSave();  save_stat=0;
                if(mBluetoothGatt!=null) {
                     reconnect = false;
                     if(mConnectionState==STATE_CONNECTED)  mBluetoothGatt.disconnect();  else mBluetoothGatt.close();
               }
            }

            if(act.equals("incall")) {
                 incall = intent.getIntExtra("stat",0);

                     // Changes the volume of the sound currently playing: 0 mutes it while incall
                     // is 1, and curVolume restores it when incall is 0.
                     if(incall==1) {  if(mStreamId>0)  {   sound.setVolume(mStreamId, 0, 0 );    } }
                     if(incall==0) {  if(mStreamId>0)  {   sound.setVolume(mStreamId, curVolume, curVolume );    } }

             }

            if(act.equals("set_prog_row")) {
                int idx = intent.getIntExtra("idx",0);
                int activ = intent.getIntExtra("activ",0);
                int mode = intent.getIntExtra("mode",0);
                int tmin = intent.getIntExtra("tmin",0);
                int tmax = intent.getIntExtra("tmax",300);

                Config.log("BLE_Serv SetProgRow = "+idx+" : "+activ+" : "+mode+" : "+tmin+" : "+tmax);
                // Stores the channel's limits locally before any write, so alarm checks use the
                // new limits even when writeTo is null and no frame is sent.
                ch[idx] = new IT11_Channel(idx,mode,tmin,tmax,activ);

                if(writeTo!=null)  {

                    // Frame layout: 85, command 2, channel number counted from 1, max as a
                    // big-endian short, min as a big-endian short, the constant 1, and the byte
                    // sum of the first 8 bytes.
                    byte[] wvalue = new byte[9];
                    wvalue[0]=(byte) 85;
                    wvalue[1]=(byte) 2;
                    wvalue[2]=(byte) (idx+1 & 0xFF);

                    float max = tmax;
                    float min = tmin;
                    // Mode 1 sends only an upper limit, so min is sent equal to max. Mode 2 sends
                    // only a lower limit, so max is sent as 999. Example: mode 2 with tmin 50
                    // sends max 999 and min 50.
                    if(mode==1) min = max;
                    if(mode==2) max = 999;

                    short smax = 0;  short smin = 0;
                    // getTemp with the Celsius sign returns its input unchanged, so whole degrees
                    // are sent as they are. Example: tmax 80 is sent as bytes 0,80. A zero or
                    // negative limit is sent as 0.
                    if(max>0) smax = (short) getTemp(TEMP_UNIT_C, max);
                    if(min>0) smin = (short) getTemp(TEMP_UNIT_C, min);

                    System.arraycopy(shortToByteArr(smax), 0, wvalue, 3, 2);
                    System.arraycopy(shortToByteArr(smin), 0, wvalue, 5, 2);
                    // Example: idx 0, mode 0, tmin 50, tmax 80 gives 85,2,1,0,80,0,50,1, and the
                    // sum 269 wraps to the byte 13.
                    wvalue[7]=(byte) 1; wvalue[8]=checksum(wvalue, 8);

                    if(!writeCharacteristic(writeTo, wvalue, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT ))  {
                        broadcastUpdate(ACTION_WRITE_ERROR, mBluetoothDevice!=null?mBluetoothDevice.getAddress():"", "Cant set preset");
                    }

                } else  {
                     Config.log("!! Cant set preset - no WriteTo");
                }
            }


            if(act.equals("set_channel_act")) {
                int chan = intent.getIntExtra("channel",0);
                int a = intent.getIntExtra("channel_act",0);
                // Only changes the local channel's act field, and sends nothing to the device. A
                // channel that set_prog_row has not created yet is left alone.
                if(ch[chan]!=null) ch[chan].act=a;
                Config.log("BLE_Serv set_channel_act: "+chan+" - "+a);

            }


            if(act.equals("set_timer")) {
                   // "time" is given in seconds but counted in whole minutes by integer division.
                   // Example: the default 1800 gives 30, and 125 gives 2.
                   timer_counter = intent.getIntExtra("time",30*60)/60;
                   Config.log("BLE_Serv SetTimer = "+timer_counter);
            }

            if(act.equals("start_timer")) {
                   timer_counter = intent.getIntExtra("time",30*60)/60;
                   Config.log("BLE_Serv StartTimer "+timer_counter);
                   if(myTimer!=null) myTimer.cancel();
                   myTimer = new Timer();
                   timer_on=true; timer_alarm=false;
                   // The first tick comes after one minute and then one each minute, on the
                   // Timer's own thread. Any running timer is cancelled first, so only one counts
                   // down.
                   myTimer.scheduleAtFixedRate(new TimerTask() {   @Override   public void run() {  timerTick();  } }, 60*1000, 60*1000);
            }

            if(act.equals("stop_timer")) {
                Config.log("BLE_Serv StopTimer "+timer_counter);
                if(myTimer!=null) myTimer.cancel();
                timer_on=false;
            }

            if(act.equals("get_timer")) {
                 Config.log("BLE_Serv getTimer "+timer_counter);
                 // Answered like a timer tick: the remaining time in seconds.
                 broadcastUpdate(ACTION_TIMER_TICK, mBluetoothDevice!=null?mBluetoothDevice.getAddress():"", ""+(timer_counter*60));
            }

            if(act.equals("set_alarm")) {
                 alarm_mode = intent.getIntExtra("mode",1);
                 Config.log("BLE_Serv setAlarm "+alarm_mode);
                 // Stops the current sound and sends the alarm-removal frame for channel 7, which
                 // removeAlarm's comment calls off.
                 alarm_on=false; stopAlarm();
                 removeAlarm((byte) 7);
            }

            if(act.equals("stop_alarm")) {
                 // The channel comes as an int extra, with 7 if it is missing.
                 byte ch = (byte) intent.getIntExtra("channel",7);
                 alarm_on=false; stopAlarm();
                 removeAlarm(ch);
            }

            if(act.equals("get_save_stat")) {
                Config.log("BLE_Serv get_save_stat ");
                // Like get_stat, answers with an empty address when no device is chosen.
                broadcastUpdate(ACTION_SAVE_STAT, mBluetoothDevice!=null?mBluetoothDevice.getAddress():"", ""+save_stat);
            }

            if(act.equals("start_save")) {
                Config.log("BLE_Serv start_save ");
                if(save_stat==0) {
                    // Opens the recording only when none is active, and uses the start time in
                    // milliseconds as the file name. Repeated start_save calls keep the same file.
                    save_start_time = new Date().getTime();
                    String prog = intent.getStringExtra("prog");
                    // The first line of the file is start time, tab, start time, tab. stopSave
                    // later rewrites its second field with the stop time. The program text from
                    // "prog" comes next, then one line per decoded frame.
                    String txt = save_start_time+"\t"+save_start_time+"\t\n"+prog+"\n";
                    fname = Config.appDataPath+"arch/"+save_start_time;
                    try {
                        ra = new RandomAccessFile(fname, "rw");
                        ra.write(txt.getBytes("UTF-8"));
                     } catch (IOException e) { Config.log("RA open EX: "+e); }
                }
                save_stat=1;
            }


            if(act.equals("stop_save")) {
                Config.log("BLE_Serv stop_save ");
                if(save_stat==1)  stopSave();
                save_stat=0;
            }

         } else Config.log("BLE_Serv ALREADY started");


        // Called on every start request, so the foreground notification is posted again each time.
        startForeground();
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Adds the first len bytes into a byte, so the total wraps modulo 256 as a signed value.
     * Example: 85,7,7 gives 99.
     */
    byte checksum(byte data[], int len)
    {
        byte crc = 0;
        int i = 0;
        while (len-- > 0)
            crc += data[i++];

        return crc;
    }


    /**
     * The same wrapped byte sum, but starting at data[i_off].
     */
    byte checksum(byte data[], int len, int i_off)
    {
        byte crc = 0;
        int i = 0;
        while (len-- > 0)
            crc += data[i++ + i_off];
        return crc;
    }


    /**
     * Returns t unchanged unless unit is the Fahrenheit sign. In that case it returns t*1.8+32
     * rounded up to two decimals. Example: 100 gives 212.0.
     */
    public float getTemp(String unit, float t) {
        float temp = t;

        if(TEMP_UNIT_F.equals(unit)) {
            temp = new BigDecimal(t*1.8f+32f).setScale(2, BigDecimal.ROUND_CEILING).floatValue();
        }
        return temp;
    }

    /**
     * Splits a short into two bytes, high byte first. Example: 300 is 0x012C, giving 1,44.
     */
    public byte[] shortToByteArr(short iSource) {
        int iArrLen = 2;
        byte[] bLocalArr = new byte[iArrLen];
        for (int i = 0; i < iArrLen; i++) {
            // big-endian: high byte first
            bLocalArr[i] = (byte) ((iSource >>> (1 - i) * 8) & 0xff);
        }
        return bLocalArr;
    }

     /**
      * Frame layout: 85, command 7, the channel, and the byte sum of the first three bytes. It is
      * sent through the queue only when writeTo is set.
      */
     public void removeAlarm(byte ch) {   //ch = 7 - off

         byte[] wvalue = new byte[4];
         wvalue[0]=(byte) 85;
         wvalue[1]=(byte) 7;
         wvalue[2]=ch;
         wvalue[3]=checksum(wvalue, 3);

         if(writeTo!=null)  {
             if(!writeCharacteristic(writeTo, wvalue, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT ))  {
                 broadcastUpdate(ACTION_WRITE_ERROR, mBluetoothDevice!=null?mBluetoothDevice.getAddress():"", "Cant stop alarm");
             }
         } else  Config.log("!! Cant stop alarm");

     }

    /**
     * From API 26 on, a foreground service needs a notification channel, which is created here.
     * Tapping the notification opens webActivity. Below API 26 a bare Notification is used.
     */
    private void startForeground() {
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
             NotificationChannel notificationChannel = new NotificationChannel(
                    NOTIF_CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW );
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            NotificationManager manager = (NotificationManager)
                    getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(notificationChannel);

            Intent notificationIntent = new Intent(this, webActivity.class);
            final PendingIntent pendingIntent;
            // Starting with Android S a PendingIntent must state whether it is mutable, so
            // FLAG_MUTABLE is passed there and FLAG_ONE_SHOT is passed on older versions.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_MUTABLE);
            } else {
                pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent,  PendingIntent.FLAG_ONE_SHOT);
            }

            Notification notification = new NotificationCompat.Builder(this, NOTIF_CHANNEL_ID)
                    .setOngoing(true)
                    .setSmallIcon(R.drawable.foto)   // notification icon
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText("Service is running background")
                    .setContentIntent(pendingIntent)
                    .setChannelId(NOTIF_CHANNEL_ID)
                    .build();
            startForeground(NOTIF_ID, notification);

        } else {
            Notification notification = new Notification();
            startForeground(NOTIF_ID, notification);
        }

    }

    /**
     * Seeks to offset 0 and writes a new first line holding the start and stop times, closes the
     * file, then renames it to the original name plus "-" and the stop time.
     */
    private void stopSave() {
         try {
                 save_stop_time = new Date().getTime();
                 String  txt = save_start_time+"\t"+save_stop_time+"\t\n";
                 ra.seek(0);
                 ra.writeBytes(txt);
                 ra.close();
                 new File(fname).renameTo(new File(fname+"-"+save_stop_time));
         } catch (IOException e) {  Config.log("RA close EX: "+e); }

    }


    /**
     * Runs on the Timer thread once a minute. It broadcasts the remaining time in seconds, so a
     * counter of 29 is sent as "1740".
     */
    private void timerTick() {
          timer_counter--;
          broadcastUpdate(ACTION_TIMER_TICK, mBluetoothDevice!=null?mBluetoothDevice.getAddress():"",""+(timer_counter*60));

        // When the counter reaches zero, the timer stops itself, marks timer_alarm, and broadcasts
        // TIMER_ALARM with "0". It plays the timer sound only when alarm_mode is 1.
        if(timer_counter<=0) {
            myTimer.cancel();
            timer_counter=0;
            timer_on = false;
            timer_alarm=true;
            broadcastUpdate(ACTION_TIMER_ALARM, mBluetoothDevice!=null?mBluetoothDevice.getAddress():"",""+(timer_counter*60));
            Config.log("alarm sent.   alarm_mode="+alarm_mode);
            if(alarm_mode==1)    {  alarm_on=true;   playAlarm(1);  }
        }
    }

    Timer myTimer = null;
    int timer_counter = 0;
    boolean timer_on = false;
    boolean timer_alarm = false;

    boolean alarm_on = false;
    int alarm_mode = 1;

    /**
     * Six channel settings, indexed the same way as the six temperatures in a frame. Entries stay
     * null until set_prog_row fills them.
     */
    IT11_Channel[] ch = new IT11_Channel[6];

    /**
     * Type 1 loads the timer sound and any other type loads the temperature alarm sound, on every
     * call. The SoundPool is created only once.
     */
    private void playAlarm(int type) {  //1 - timer / 2 - temp

         Config.log("{PlayAlarm type="+type);
         if(sound==null)    {
                AudioAttributes attributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build();
                 sound  = new SoundPool.Builder().setAudioAttributes(attributes).build();
         }
         Config.log("sound="+sound);
         if(type==1)  mSoundId = sound.load(this, R.raw.h2, 1);     // mSoundID global variable
           else mSoundId = sound.load(this, R.raw.alarm2, 1);

         Config.log("sound+id="+mSoundId);

         if(audioManager==null) audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
         curVolume = 0.7f;
         maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
         // During a call both channels play at volume 0, so the alarm still runs but cannot be
         // heard.
         if(incall==1) {leftVolume=0; rightVolume = 0;}  else {leftVolume   = curVolume; rightVolume  = curVolume;}

         priority  = 1;  // stream priority passed to play()
         no_loop   = 0;  // -1 loops forever, 0 plays once, n repeats n more times
         normal_playback_rate = 1.0f;

         Config.log("leftVolume="+leftVolume);
         if(alarmTimer!=null) alarmTimer.cancel();
         alarmTimer = new Timer();
         alarm_on=true;
         // The loaded sound plays right away and then every 2 seconds on the alarm timer thread
         // until stopAlarm cancels the timer. Starting a new alarm cancels the previous timer.
         alarmTimer.scheduleAtFixedRate(new TimerTask() {   @Override   public void run() {
             mStreamId = sound.play(mSoundId, leftVolume, rightVolume, priority, no_loop, normal_playback_rate);
             Config.log("play "+mSoundId+" = "+mStreamId);
         } }, 0 , 2000);
     }

    /**
     * Cancels the repeating alarm timer first, then returns early when no SoundPool exists or no
     * stream id has been recorded.
     */
    private void stopAlarm() {
        Config.log("stopAlarm");
        if(alarmTimer!=null) alarmTimer.cancel();
        if(sound==null) return;
        Config.log("stopAlarm 1");
        if(mStreamId==0) return;
        Config.log("stopAlarm 2");
        sound.stop(mStreamId);
        mStreamId=0;
        Config.log("stopAlarm 3");
        Config.log("stopAlarm stopped");
    }

    SoundPool sound = null;
    private int    mStreamId    = 0;
    private int    mSoundId     = 0;
    AudioManager audioManager = null;
    float curVolume = 0;
    float maxVolume = 0;
    float leftVolume   = 0;
    float rightVolume  = 0;
    int priority   = 1;
    int no_loop    = 0;
    float normal_playback_rate = 1.0f;
    Timer alarmTimer = null;

    /**
     * save_stat is 1 while a recording file is open in ra. fname is that file's current name.
     */
    public int save_stat = 0;  // 0-stopped  1-started
    String fname = "";
    long save_start_time = 0;
    long save_stop_time = 0;
    RandomAccessFile ra = null;


    @Override
    public IBinder onBind(Intent intent)
    {
         // Returns null, so the service can only be driven through start intents and replies only
         // through broadcasts.
         return null;
    }


    /////////////////////////////////////////
    @Override
    public void onDestroy() {
        Config.log("BLE_Serv: onDestroy");
        super.onDestroy();
        // mReceiver is never assigned here, so this only unregisters a receiver that was set
        // somewhere else.
        if(mReceiver!=null) unregisterReceiver(mReceiver);
        // Releases the connection, the timers, the sounds and an open recording.
        if(save_stat==1) stopSave();  save_stat=0;
        if(mBluetoothGatt!=null) mBluetoothGatt.close();
        if(myTimer!=null) myTimer.cancel();
        if(alarmTimer!=null) alarmTimer.cancel();
        if(sound!=null) sound.release();
        iam_started=false;
     }

    /**
     * All three broadcastUpdate forms return without sending while inexit is set.
     */
    private void broadcastUpdate(final String action, String bt_addr )     {
        if(inexit) return;

        final Intent intent = new Intent(action);
        intent.putExtra(BT_ADDR, bt_addr);
        sendBroadcast(intent);
    }


    private void broadcastUpdate(final String action, String bt_addr, final String data )     {
        Config.log("broadcastUpdate:  act:"+action+"  addr:"+bt_addr+"  data:"+data+"  innexit:"+inexit);
        if(inexit) return;

        final Intent intent = new Intent(action);
        intent.putExtra(BT_ADDR, bt_addr);
        intent.putExtra(EXTRA_DATA,data);
        Config.log("Send...");
        sendBroadcast(intent);
    }


    /**
     * Broadcasts the characteristic value as space-separated unsigned decimal bytes. Example:
     * bytes 85,0 become "85 0 ". Nothing is sent when the value is null or empty.
     */
    private void broadcastUpdate(final String action, String bt_addr, final BluetoothGattCharacteristic characteristic) {
        if(inexit) return;

        final Intent intent = new Intent(action);

        byte[] value = characteristic.getValue();
        if (value != null && value.length > 0) {
            int[] valArr = new int[value.length];
            int v; String txt=""; String alarmChannels="";
            for(int i=0; i<value.length; i++)  { v = value[i] & 0xFF; valArr[i]=v; txt+= v+" "; }

            intent.putExtra(EXTRA_DATA,txt);
            intent.putExtra(BT_ADDR,bt_addr);

            sendBroadcast(intent);

            Date d = new Date();
            // The millisecond time is divided by 1000 as a long before becoming a double, so the
            // saved timestamp is in whole seconds.
            double realSecs = d.getTime()/1000;
            String save_txt = Math.floor(realSecs)+"\t";

            // alarm_on is cleared for every non-empty value. It becomes true again only when a
            // channel enters the alarm state during this frame.
            alarm_on=false;
            // A temperature frame starts with 85,0 and has at least 14 bytes: six big-endian pairs
            // at offsets 2 to 13, one per channel. Any other value is only logged in hex.
            if(value.length>=14 && value[0]==85 && value[1]==0)  {
                for(int ch_i=0; ch_i<6; ch_i++)   {
                     int index = ch_i*2; // 2,3   4,5  6,7  8,9  10,11   12,13
                     // Tenths of a degree. Example: bytes 3,232 give (3*256+232)/10 = 100.0.
                     float temp = (float) ((valArr[index+2] * 256) + valArr[index+3])/10;
                     save_txt+=temp+"\t";

                     IT11_Channel ch1 = ch[ch_i];
                     // The value goes into the saved line before this check. Readings above 6553,
                     // such as 255,255 giving 6553.5, and channels that set_prog_row has not set
                     // yet skip the alarm test.
                     if(temp>6553 || ch1==null) continue;

                     boolean is_alarm = false;
                     // Mode 0 alarms outside tmin to tmax, mode 1 above tmax, mode 2 below tmin.
                     // Any reading above 300 alarms in every mode.
                     if(ch1.mode==0 && (temp<ch1.tmin || temp>ch1.tmax))  is_alarm=true;
                     if(ch1.mode==1 && temp>ch1.tmax)   is_alarm=true;
                     if(ch1.mode==2 && temp<ch1.tmin)   is_alarm=true;
                     if(temp>300) is_alarm = true;

                     // Alarms only on the change into the alarm state. The channel's flag stays
                     // set until a frame reads back in range, so a channel that stays out of range
                     // is reported once, as its number counted from 1 in alarmChannels.
                     if(is_alarm) {if(!ch1.alarm) {  ch1.alarm=true; alarm_on=true; alarmChannels+=(ch_i+1)+" "; } }
                     else ch1.alarm=false;

                 }
                // One line per temperature frame: seconds, then the six values, tab-separated.
                if((save_stat==1) && (ra!=null))  {  try {
                      save_txt+="\n";
                      ra.writeBytes(save_txt);
                } catch (IOException e) { Config.log("RA save EX: "+e); } }
            }

            else {
                Config.log("DATA: "+bytesToHex(value));
            }


            // Sends the list of channels that just entered alarm, then plays the temperature sound
            // only when alarm_mode is 1.
            if(alarm_on)  {
                  broadcastUpdate(ACTION_TEMP_ALARM, mBluetoothDevice.getAddress(), alarmChannels);
                  if(alarm_mode==1) playAlarm(2);
            }

        }


    }

    final private static char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();
    /**
     * Two uppercase hex digits per byte, high nibble first. Example: 85,7 becomes "5507".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }

    ////////////////////////////////////////////////////////////////////////////////
    public void startConnect(final BluetoothDevice dev) {

        Config.log("S T A R T  Starting connect to " + dev.getAddress());

        // run() is called directly, so the 100 ms pause blocks the calling thread, which may be a
        // GATT callback.
        new Runnable() {  public void run()      {
            try { TimeUnit.MILLISECONDS.sleep(100); } catch (Exception e) { Config.log("EX in pause: " + e); }
            // autoConnect is false, so this is a direct connection attempt over the LE transport.
            // The new GATT object replaces mBluetoothGatt, which is closed first, and later
            // commands go to it. A new connection reconnects again when its link drops.
            if(mBluetoothGatt!=null) mBluetoothGatt.close();
            reconnect = true;
            mBluetoothGatt = dev.connectGatt(getApplicationContext(), false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
         }
        }.run();
    }


    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        Config.log("Start setCharacteristicNotification ");
        if (mBluetoothGatt == null) { Config.log("BluetoothGatt not initialized"); return;  }

        if (characteristic == null) {
            Config.log("ERROR: Characteristic is 'null', ignoring setNotify request");
            return;
        }
        Config.log("Call GATT setCharacteristicNotification "+characteristic.toString());
        // Enabling notifications locally is not enough: the peer starts sending only after the
        // client configuration descriptor is written below.
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);    // To set notification ON or OFF for a given BluetoothGattCharacteristic.
        // This descriptor write goes straight to GATT and skips the command queue, so it must not
        // overlap a queued command. Here it runs before writeTo is set, so nothing else can be
        // queued yet.
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID_NOTIFY_DESCRIPTOR);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        mBluetoothGatt.writeDescriptor(descriptor);
        Config.log("End setCharacteristicNotification ");
    }

}
