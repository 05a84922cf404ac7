package com.torvito;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class AdCache extends AsyncTask<String, Void, String> {
    private Context context;
    private static final String tag = "[TorviTo]AdCache";
    private String location;
    public AdCache(Context context) {
        this.context = context;
    }
    public String getLocation() {
        return location;
    }
    private String generateTempFileName(String url) {
        // replace the regex with an empty string and replace '/' with '.' then return tempfile name
        String tempFileName = url.replaceAll("\\(?\\b(http://|www[.])[-A-Za-z0-9+&@#%?=~_()|!:,.;]*", "");
        tempFileName = tempFileName.substring(1).replaceAll("/", ".");
        return tempFileName;
    }
    /**
     * @param path Absolute path of file.
     * @return native path will return as file://path (for webview). 
     */
    private String generateNativePath(String path) {
        return "file://" + path;
    }

    @Override
    protected String doInBackground(String... params) {
        HttpURLConnection http = null;
        this.location = params[0];
        InputStream input = null;
        OutputStream output = null;
        String filePath = this.location;
        File file = null;
        try {
            String fileName = generateTempFileName(this.location);
            file = new File(context.getCacheDir(), fileName);
            if(file.length() > 0){ 
                // return immediately if file exists
                return generateNativePath(file.getAbsolutePath());
            }
            // otherwise download the file
            URL url = new URL(this.location);
            http = (HttpURLConnection) url.openConnection();
            http.connect();
            input = http.getInputStream();
            output = new FileOutputStream(file.getAbsolutePath());
            byte data[] = new byte[4096];
            int count;
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
            }
            // return with new file path for webview
            filePath = generateNativePath(file.getAbsolutePath());
            return filePath;
        } catch (Exception ex) {
            Log.d(tag, ex.toString());
            // a download cut off midway leaves no part file to be taken as cached
            if (output != null) {
                file.delete();
            }
        } finally {
           try {
            if (output != null) {
              output.close();
            }
            if (input != null) {
              input.close();
          }
        }
        catch (Exception e) {
        }
            if (http != null) {
                http.disconnect();
            }
        }
        return filePath;
    }
}
