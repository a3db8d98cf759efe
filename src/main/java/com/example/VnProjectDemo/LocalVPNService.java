/*
 * Runs a local VPN that reads the packets routed into its tun interface and splits them between
 * native library calls and Java workers. onCreate builds the interface from saved preferences and
 * submits six tasks to one pool that share three queues. A reader sorts each device packet, four
 * UDP/TCP workers take the queues with one of two selectors, and a writer copies response buffers
 * back into the interface. onStartCommand puts the service in the foreground with a notification.
 * cleanup, reached from a local "stopCall" broadcast, onDestroy, onTaskRemoved or a failed start,
 * ends the native side, cancels the tasks and closes the selectors and interface.
 */
package com.example.VnProjectDemo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.Closeable;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.Selector;
import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class LocalVPNService extends VpnService {
    /**
     * DNS questions whose name contains this string, with type A or AAAA, are answered through
     * native calls instead of being relayed.
     */
    public static final String DOMAIN = "overlay.example";
    /**
     * DNS record type codes compared against each parsed question's q_type.
     */
    public static final int A = 1;
    public static final int PTR = 12;
    public static final int AAAA = 28;
    /**
     * The reader fills the two device-to-network queues; networkToDeviceQueue holds buffers the
     * writer copies into the interface. cleanup nulls these fields, but each task keeps the
     * references it was constructed with.
     */
    private ConcurrentLinkedQueue<Packet> deviceToNetworkUDPQueue;
    private ConcurrentLinkedQueue<Packet> deviceToNetworkTCPQueue;
    private ConcurrentLinkedQueue<ByteBuffer> networkToDeviceQueue;
    /**
     * Kept so cleanup can cancel each submitted task with interruption.
     */
    private Future UDPInput_runnable;
    private Future UDPOutput_runnable;
    private Future TCPInput_runnable;
    private Future TCPOutput_runnable;
    private Future runnable;
    private Future write_runnable;
    private ExecutorService executorService;

    private final static String TAG = "vnet";
    /**
     * setupVPN builds the interface only while this is null; cleanup closes it.
     */
    private ParcelFileDescriptor vpnInterface = null;

    private Selector udpSelector;
    private Selector tcpSelector;
    private PendingIntent pendingIntent;
    private int flags = 0;
    /**
     * Static so isRunning() answers without a service instance; set in onCreate and cleared by the
     * stopCall receiver, onDestroy and onTaskRemoved.
     */
    private static boolean isRunning = false;
    private BroadcastReceiver stopCallReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        // A local "stopCall" broadcast tears down the workers and stops the service. isRunning is
        // cleared before stopSelf. onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(stopCallReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                cleanup();
                isRunning = false;
                stopSelf();
            }
        }, new IntentFilter("stopCall"));
        isRunning = true;
        // Must come before the tasks are built, since the reader and writer take vpnInterface's
        // file descriptor.
        setupVPN();

        try {
            udpSelector = Selector.open();
            tcpSelector = Selector.open();
            deviceToNetworkUDPQueue = new ConcurrentLinkedQueue<>();
            deviceToNetworkTCPQueue = new ConcurrentLinkedQueue<>();
            networkToDeviceQueue = new ConcurrentLinkedQueue<>();

            // One thread per submitted task; the reader and writer loops run until interrupted, so
            // with fewer threads tasks submitted later could wait behind them.
            executorService = Executors.newFixedThreadPool(6);
            UDPInput_runnable = executorService.submit(new UDPInput(networkToDeviceQueue, udpSelector));
            UDPOutput_runnable = executorService.submit(new UDPOutput(deviceToNetworkUDPQueue, udpSelector, this));
            TCPInput_runnable = executorService.submit(new TCPInput(networkToDeviceQueue, tcpSelector));
            TCPOutput_runnable = executorService.submit(new TCPOutput(deviceToNetworkTCPQueue, networkToDeviceQueue, tcpSelector, this));
            // The reader and writer share the same tun descriptor: one reads device packets, the
            // other writes response packets.
            runnable = executorService.submit(new VPNRunnable(vpnInterface.getFileDescriptor(), deviceToNetworkUDPQueue, deviceToNetworkTCPQueue, networkToDeviceQueue));
            write_runnable = executorService.submit(new WriteRunnable(networkToDeviceQueue, vpnInterface.getFileDescriptor()));

            Log.i(TAG, "Started");
        } catch (IOException e) {
            Log.e(TAG, "Error starting service", e);
            cleanup();
        }
    }

    private void setupVPN() {
        if (vpnInterface == null) {
            SharedPreferences data = getSharedPreferences("DataSave", Context.MODE_PRIVATE);
            String vip_addr = data.getString("vip", "0.0.0.0");
            data.getString("dns", "0.0.0.0");

            Builder builder = new Builder();
            builder.addAddress(vip_addr, 15);

            builder.addDnsServer("208.67.222.222");
            builder.addDnsServer("208.67.222.220");
            builder.addRoute("208.67.222.222", 32);
            builder.addRoute("208.67.222.220", 32);

            builder.addRoute("198.18.0.0", 15);


            // Caps each packet the reader gets from the interface at 1400 bytes.
            builder.setMtu(1400);

            // The session name labels this VPN in the system's VPN settings.
            vpnInterface = builder.setSession(getString(R.string.app_name)).setConfigureIntent(pendingIntent).establish();
        }
    }

    /**
     * A null intent returns START_NOT_STICKY without entering the foreground. Otherwise a
     * notification that opens MainActivity is posted, and START_REDELIVER_INTENT asks the system
     * to restart the service with the same intent if it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return Service.START_NOT_STICKY;
        }
        this.flags = flags;

        // Notification channels exist only from Android O; creating the channel again with the
        // same id on each start command is accepted by the system.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "VNET-DEMO";
            String channelName = "お知らせ";
            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            chan.setDescription("VNET-DEMO起動中");
            NotificationManager service = (NotificationManager) getApplicationContext().getSystemService(
                    Context.NOTIFICATION_SERVICE);
            service.createNotificationChannel(chan);

            Notification notification;
            Intent i = new Intent(getApplicationContext(), MainActivity.class);
            PendingIntent pi =
                    PendingIntent.getActivity(this , 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);

            notification = builder.setContentIntent(pi)
                    .setSmallIcon(R.mipmap.ic_notification)
                    .setColor(getApplicationContext().getColor(R.color.vnet_color))
                    .setTicker("")
                    .setAutoCancel(true)
                    .setContentTitle("VNET-DEMO")
                    .setContentText("VNET-DEMO起動中")
                    .build();

            // startId is never 0, which startForeground would reject; each start command posts
            // under its own id, while the pre-O branch always uses 1.
            startForeground(startId, notification);
        } else {
            Intent i = new Intent(getApplicationContext(), MainActivity.class);
            PendingIntent pi =
                    PendingIntent.getActivity(this , 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "VNET-DEMO");
            builder.setContentIntent(pi)
                    .setSmallIcon(R.mipmap.ic_notification)
                    .setColor(getApplicationContext().getColor(R.color.vnet_color))
                    .setContentTitle("VNET-DEMO")
                    .setContentText("VNET-DEMO起動中")
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT);
            startForeground(1,builder.build());
        }

        return Service.START_REDELIVER_INTENT;
    }
    public static boolean isRunning() {
        return isRunning;
    }
    /**
     * Unregisters the stopCall receiver, clears the flag, tears down the tasks and interface, then
     * removes the foreground notification.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(stopCallReceiver);
        isRunning = false;
        cleanup();
        stopForeground(STOP_FOREGROUND_REMOVE);
        Log.i(TAG, "onDestroy");
    }

    /**
     * Tears down the tasks and interface when the app's task is removed, but does not call
     * stopSelf.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        isRunning = false;
        cleanup();
        Log.i(TAG, "Stopped");
    }

    /**
     * Steps run in a fixed order. The native side is told to end, then every task is cancelled and
     * pooled buffers are cleared. After that the queue fields are released, the selectors and
     * interface are closed and the pool is shut down. A local VnProject.TunStop broadcast comes
     * last. It expects onCreate to have set all six futures and the executor.
     */
    public void cleanup() {
        Log.i(TAG, "cleanup");
        VnetClass.Clibrary.StopListener stopListener = new VnetClass.Clibrary.StopListener();
        VnetClass.Clibrary.INSTANCE.AndroidEnEndWrapper(stopListener);
        Log.i(TAG, "runnable.cancel");
        // cancel(true) interrupts each task's thread; the reader and writer loops check
        // Thread.interrupted() and leave, closing their channels.
        runnable.cancel(true);
        Log.i(TAG, "write_runnable.cancel");
        write_runnable.cancel(true);
        UDPInput_runnable.cancel(true);
        UDPOutput_runnable.cancel(true);
        TCPInput_runnable.cancel(true);
        TCPOutput_runnable.cancel(true);
        Log.i(TAG, "ByteBufferPool.clear");
        ByteBufferPool.clear();

        deviceToNetworkTCPQueue = null;
        deviceToNetworkUDPQueue = null;
        networkToDeviceQueue =  null;

        Log.i(TAG, "closeResources");
        closeResources(udpSelector, tcpSelector, vpnInterface);

        Log.i(TAG, "executorService.shutdownNow");
        // shutdownNow interrupts the pool threads again and rejects new tasks; it returns without
        // waiting for them to end.
        executorService.shutdownNow();

        try {
            Log.d(TAG, String.valueOf(executorService.isShutdown()));
            vpnInterface.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Posted only after the interface is closed, so receivers hear of the stop once the tunnel
        // is down.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("VnProject.TunStop"));
    }

    /**
     * Closes each resource in turn and ignores IOException, so one failure does not keep the later
     * resources open.
     */
    private static void closeResources(Closeable... resources) {
        for (Closeable resource : resources) {
            try {
                resource.close();
            } catch (IOException e) {
                // Ignore
            }
        }
    }
    /**
     * Reader task: pulls packets from the tun descriptor and routes each by IP version and
     * protocol to a native call, to a device-to-network queue for the Java workers, or to nowhere.
     * Before reading it registers a native capture listener built around networkToDeviceQueue.
     */
    private static class VPNRunnable implements Runnable {
        private static final String TAG = VPNRunnable.class.getSimpleName();

        private final FileDescriptor vpnFileDescriptor;
        private final ConcurrentLinkedQueue<Packet> deviceToNetworkUDPQueue;
        private final ConcurrentLinkedQueue<Packet> deviceToNetworkTCPQueue;
        private final ConcurrentLinkedQueue<ByteBuffer> networkToDeviceQueue;
        /**
         * One DREListener per reader, shared by every type-A native call.
         */
        private final VnetClass.Clibrary.DREListener dre_callback;

        public VPNRunnable(FileDescriptor vpnFileDescriptor,
                           ConcurrentLinkedQueue<Packet> deviceToNetworkUDPQueue,
                           ConcurrentLinkedQueue<Packet> deviceToNetworkTCPQueue,
                           ConcurrentLinkedQueue<ByteBuffer> networkToDeviceQueue) {
            this.vpnFileDescriptor = vpnFileDescriptor;
            this.deviceToNetworkUDPQueue = deviceToNetworkUDPQueue;
            this.deviceToNetworkTCPQueue = deviceToNetworkTCPQueue;
            this.networkToDeviceQueue = networkToDeviceQueue;
            this.dre_callback = new VnetClass.Clibrary.DREListener();
        }

        @Override
        public void run() {
            Log.i(TAG, "Started");

            FileChannel vpnInput = new FileInputStream(vpnFileDescriptor).getChannel();
            VnetClass.Clibrary.PnicCapMListener pnicCapMListener =  new VnetClass.Clibrary.PnicCapMListener(networkToDeviceQueue);
            VnetClass.Clibrary.INSTANCE.AndroidPnicCapMWrapper(pnicCapMListener);

            try {
                ByteBuffer bufferToNetwork = null;
                // dataSent decides whether the next read needs a fresh buffer. True means the last
                // buffer was handed on (queued or passed to native code), so a new one is taken
                // from the pool. False means it was unused and is cleared and read into again. For
                // example, an IPv4 packet that is not UDP, TCP or ICMP sets it false, so after a
                // 10 ms sleep the same buffer is reused.
                boolean dataSent = true;
                while (!Thread.interrupted()) {
                    if (dataSent)
                        bufferToNetwork = ByteBufferPool.acquire();
                    else
                        bufferToNetwork.clear();

                    // Returns the byte count of the packet read; 0 or -1 leaves nothing to hand
                    // on.
                    int readBytes = vpnInput.read(bufferToNetwork);
                    if (readBytes > 0) {
                        dataSent = true;
                        // flip sets the limit to the bytes read, so Packet parses only this
                        // packet's data.
                        bufferToNetwork.flip();
                        Packet packet = new Packet(bufferToNetwork);
                        // The version is read through ip4Header for both IPv4 and IPv6 packets.
                        if (packet.ip4Header.version == 4) {
                            if (packet.isUDP()) {
                                if(packet.isDNS()) {
                                    // Questions inside DOMAIN are answered natively. Type A goes
                                    // to AndroidEnVnicDNSWrapper with the shared DREListener, AAAA
                                    // goes to its own wrapper, and any other type is queued like
                                    // ordinary UDP. Each native call gets a new ACKListener bound
                                    // to networkToDeviceQueue and this packet.
                                    if(packet.dnsPacket.q_domain.contains(DOMAIN)) {
                                        if(packet.dnsPacket.q_type == A) {
                                            Log.i(LocalVPNService.TAG,"AndroidEnVnicDNSWrapper");
                                            VnetClass.Clibrary.ACKListener ack_callback = new VnetClass.Clibrary.ACKListener(networkToDeviceQueue,packet);
                                            VnetClass.Clibrary.INSTANCE.AndroidEnVnicDNSWrapper(ack_callback,dre_callback,bufferToNetwork.array(),packet.dnsPacket.q_domain, packet.dnsPacket.label_length, packet.dnsPacket.q_type, packet.dnsPacket.ID, packet.udpHeader.sourcePort);
                                        } else if(packet.dnsPacket.q_type == AAAA) {
                                            Log.i(LocalVPNService.TAG,"AndroidEnVnicAAAADNSWrapper");
                                            VnetClass.Clibrary.ACKListener ack_callback = new VnetClass.Clibrary.ACKListener(networkToDeviceQueue,packet);
                                            VnetClass.Clibrary.INSTANCE.AndroidEnVnicAAAADNSWrapper(ack_callback,bufferToNetwork.array(),packet.dnsPacket.q_domain, packet.dnsPacket.label_length, packet.dnsPacket.q_type, packet.dnsPacket.ID, packet.udpHeader.sourcePort);
                                        } else {
                                            deviceToNetworkUDPQueue.offer(packet);
                                        }
                                    } else {
                                        // Outside DOMAIN, only PTR questions whose name contains
                                        // 198.in-addr.arpa go native, with the .in-addr.arpa
                                        // suffix removed first; for example x.y.198.in-addr.arpa
                                        // is passed as x.y.198.
                                        if(packet.dnsPacket.q_type == PTR && packet.dnsPacket.q_domain.contains("198.in-addr.arpa")) {
                                            Log.i(LocalVPNService.TAG,"AndroidEnVnicPTRDNSWrapper:" + packet.dnsPacket.q_domain);
                                            VnetClass.Clibrary.ACKListener ack_callback = new VnetClass.Clibrary.ACKListener(networkToDeviceQueue,packet);
                                            VnetClass.Clibrary.INSTANCE.AndroidEnVnicPTRDNSWrapper(ack_callback,bufferToNetwork.array(),packet.dnsPacket.q_domain.replace(".in-addr.arpa",""),packet.dnsPacket.label_length);
                                        } else {
                                            deviceToNetworkUDPQueue.offer(packet);
                                        }
                                    }
                                } else {
                                    // Non-DNS UDP goes straight to native code with the raw
                                    // backing array, the destination as text and readBytes, which
                                    // bounds the valid data in that array.
                                    VnetClass.Clibrary.INSTANCE.AndroidVnicPacWrapper(bufferToNetwork.array(), packet.ip4Header.destinationAddress.getHostAddress(), readBytes);
                                }
                            } else if (packet.isTCP()) {
                                // TCP to either DNS server set in setupVPN stays with the Java TCP
                                // workers; InetAddress.toString puts a slash before the address
                                // when there is no host name, which is why the compared strings
                                // start with one. Other TCP goes to native code.
                                if(packet.ip4Header.destinationAddress.toString().equals("/208.67.222.222") || packet.ip4Header.destinationAddress.toString().equals("/208.67.222.220")) {
                                    deviceToNetworkTCPQueue.offer(packet);
                                } else {
                                    VnetClass.Clibrary.INSTANCE.AndroidVnicPacWrapper(bufferToNetwork.array(), packet.ip4Header.destinationAddress.getHostAddress(), readBytes);
                                }
                            } else if (packet.isICMP()) {
                                VnetClass.Clibrary.INSTANCE.AndroidVnicPacWrapper(bufferToNetwork.array(), packet.ip4Header.destinationAddress.getHostAddress(), readBytes);
                            } else {
                                dataSent = false;
                            }
                        } else if (packet.ip4Header.version == 6) {
                            if (packet.isUDP()) {
                                deviceToNetworkUDPQueue.offer(packet);
                            } else if (packet.isTCP()) {
                                deviceToNetworkTCPQueue.offer(packet);
                            } else {
                                dataSent = false;
                            }
                        } else {
                            dataSent = false;
                        }
                    } else {
                        dataSent = false;
                    }

                    // Sleeps 10 ms only after a read that handed nothing on, limiting how fast
                    // empty or dropped reads repeat.
                    if (!dataSent) {
                        Thread.sleep(10);
                    }
                }
            } catch (InterruptedException e) {
                // Reached when the interrupt lands during the sleep; an interrupt seen by the
                // while check ends the loop without this log.
                Log.i(TAG, "Stopping");
            } catch (IOException e) {
                // An interrupt during a blocking read closes the FileChannel and throws
                // ClosedByInterruptException, an IOException, so stopping can also end here.
                Log.w(TAG, e.toString(), e);
            } finally {
                // Closes the read channel on every exit; the interface itself is closed by
                // cleanup.
                closeResources(vpnInput);
            }
        }
    }

    /**
     * Writer task: drains networkToDeviceQueue, writing each buffer's data into the tun
     * descriptor, then sleeps 10 ms before checking again.
     */
    private static class WriteRunnable implements Runnable {
        FileChannel vpnOutput = null;
        private final ConcurrentLinkedQueue<ByteBuffer> networkToDeviceQueue;
        private final FileDescriptor vpnFileDescriptor;

        public WriteRunnable(ConcurrentLinkedQueue<ByteBuffer> networkToDeviceQueue,FileDescriptor vpnFileDescriptor) {
            this.networkToDeviceQueue = networkToDeviceQueue;
            this.vpnFileDescriptor = vpnFileDescriptor;

        }
        @Override
        public void run() {
            ByteBuffer bufferFromNetwork = null;
            try {
                while (!Thread.interrupted()) {
                    if (!networkToDeviceQueue.isEmpty()) {
                        while (!networkToDeviceQueue.isEmpty()) {
                            bufferFromNetwork = networkToDeviceQueue.poll();
                            if (bufferFromNetwork != null) {
                                // flip makes the filled region readable: a buffer left at position
                                // 60 becomes position 0 and limit 60, so exactly 60 bytes are
                                // written.
                                bufferFromNetwork.flip();
                                // A new channel is opened for each buffer and closed in the
                                // finally block below.
                                vpnOutput = new FileOutputStream(vpnFileDescriptor).getChannel();
                                try {
                                    // write may take only part of the buffer, so it repeats until
                                    // nothing remains.
                                    while (bufferFromNetwork.hasRemaining()) {
                                        vpnOutput.write(bufferFromNetwork);
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                } finally {
                                    closeResources(vpnOutput);
                                    vpnOutput = null;
                                }
                            }
                            // Clearing resets position and limit so the buffer can be filled
                            // again.
                            Objects.requireNonNull(bufferFromNetwork).clear();
                        }
                        ByteBufferPool.release(bufferFromNetwork);
                    }
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            } finally {
                if (vpnOutput != null)
                closeResources(vpnOutput);
            }
        }
    }
}
