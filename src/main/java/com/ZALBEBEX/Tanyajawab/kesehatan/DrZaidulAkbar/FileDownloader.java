package com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP for AudioCacheService, each download on a thread of its
 * own. ACCEPT_HEADER goes out as the Accept header, and an answer whose MIME type is among
 * UNACCEPTABLE_MIME_TYPES is refused. It broadcasts DOWNLOADING, PROGRESS (PROGRESS_BYTES,
 * TOTAL_BYTES), then DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE), each with the extras it was
 * started with, AUTOPLAY and AUTOPLAY_INTENT among them. The CANCEL action stops the download of
 * FROM_URI. A download that does not end DOWNLOADED leaves no file.
 */
public class FileDownloader extends Service {
    // The running downloads by uri: true once a CANCEL for the uri has come. A uri already running
    // starts no second download.
    private final Map<String, Boolean> downloads=new ConcurrentHashMap<>();
    private volatile int lastStartId;

    @Override public IBinder onBind(Intent intent) {
        return null;
    }

    @Override public int onStartCommand(final Intent intent, int flags, final int startId) {
        final String fromUri=intent.getStringExtra("com.example.healthqa.extra.FROM_URI");
        if ("com.example.healthqa.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            if (fromUri!=null) downloads.replace(fromUri, true);
        }
        else if (fromUri!=null && downloads.putIfAbsent(fromUri, false)==null) {
            new Thread(() -> {
                download(intent, fromUri);
                int id=lastStartId;
                if (downloads.isEmpty()) stopSelf(id);
            }).start();
        }
        lastStartId=startId;
        if (downloads.isEmpty()) stopSelf(startId);
        return START_NOT_STICKY;
    }

    private void download(Intent request, String fromUri) {
        File file=new File(request.getStringExtra("com.example.healthqa.extra.TO_PATH"));
        String result="CANCELLED", message=null;
        long done=0, total=0;
        HttpURLConnection connection=null;
        try {
            connection=(HttpURLConnection)new URL(fromUri).openConnection();
            String accept=request.getStringExtra("com.example.healthqa.extra.ACCEPT_HEADER");
            if (accept!=null) connection.setRequestProperty("Accept", accept);
            int code=connection.getResponseCode();
            String type=connection.getContentType();
            List<String> unacceptable=
                    request.getStringArrayListExtra("com.example.healthqa.extra.UNACCEPTABLE_MIME_TYPES");
            if (code!=HttpURLConnection.HTTP_OK) {
                result="ERROR";
                message=getString(R.string.download_failed, code+" "+connection.getResponseMessage());
            }
            else if (type!=null && unacceptable!=null &&
                    unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                result="ERROR";
                message=getString(R.string.download_not_audio, type);
            }
            else {
                total=connection.getContentLength();
                send("DOWNLOADING", request, done, total, null);
                try (InputStream in=connection.getInputStream();
                     OutputStream out=new FileOutputStream(file)) {
                    byte[] buffer=new byte[8192];
                    long sent=0;
                    int n;
                    while (!downloads.get(fromUri) && (n=in.read(buffer))>=0) {
                        out.write(buffer, 0, n);
                        done+=n;
                        // at most two progress broadcasts a second
                        if (System.currentTimeMillis()-sent>=500) {
                            sent=System.currentTimeMillis();
                            send("PROGRESS", request, done, total, null);
                        }
                    }
                    if (!downloads.get(fromUri)) result="DOWNLOADED";
                }
            }
        }
        catch (IOException e) {
            result="ERROR";
            message=e.toString();
        }
        finally {
            if (connection!=null) connection.disconnect();
        }
        if (!result.equals("DOWNLOADED")) file.delete();
        downloads.remove(fromUri);
        send(result, request, done, total, message);
    }

    private void send(String result, Intent request, long done, long total, String message) {
        Intent broadcast=new Intent("com.example.healthqa.FileDownloader.broadcast."+result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(request);
        broadcast.putExtra("com.example.healthqa.extra.PROGRESS_BYTES", done);
        broadcast.putExtra("com.example.healthqa.extra.TOTAL_BYTES", total);
        broadcast.putExtra("com.example.healthqa.extra.ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
