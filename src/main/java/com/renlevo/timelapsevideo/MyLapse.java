/*
 * Shows the time-lapse videos stored in the app's folder on external storage as a grid of
 * thumbnails, with per-row delete, share, play and, when a user id is given, upload. onCreate
 * picks the path: with a userId extra it runs FetchVideo, which posts the id to the server's list
 * endpoint and then starts getList; without one it starts getList directly when the folder holds
 * files. getList builds one map per file (full path under "name", thumbnail under "img") in list
 * and hands a copy to ListViewAdapter. Rows and tasks share state through the activity's fields,
 * above all resultp (the row being acted on) and the static progress dialog pd.
 */
package com.renlevo.timelapsevideo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.renlevo.timelapsevideo.api.JSONParser;
import com.renlevo.timelapsevideo.database.Data;
import com.renlevo.timelapsevideo.database.MySQLiteHelper;
import com.renlevo.timelapsevideo.utils.MobyiUtils;
import com.renlevo.timelapsevideo.utils.StartAppAdUtils;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyLapse extends Activity implements View.OnClickListener {
    /**
     * Static, so one dialog is shared by all tasks and instances; each task's onPreExecute
     * replaces it, and later dismiss calls close whichever one was made last.
     */
    public static ProgressDialog pd = null;
    /**
     * Key used both to read each video entry from the server's JSON and to store the trimmed file
     * name in listPublic.
     */
    public static String VideoFile = "videoFile";
    ImageView Back;
    String PATH;
    String SCAN_PATH;
    Bundle b;
    Context context;
    File dir;
    GridView gv;
    JSONParser jp;
    /**
     * Bare file names from dir.list(), not paths; getList prefixes PATH to each.
     */
    String[] lapseVids;
    ListView lv;
    ArrayList<NameValuePair> pair;
    private StartAppAdUtils startApp;
    ArrayList<String> pathlist = new ArrayList<>();
    ArrayList<Bitmap> bmplist = new ArrayList<>();
    /**
     * Rows for the grid, filled by getList on a background thread; each map holds the full path
     * under "name" and the thumbnail Bitmap under "img".
     */
    ArrayList<HashMap<String, Object>> list = new ArrayList<>();
    /**
     * Server-side file names from FetchVideo, one map per entry keyed by VideoFile; an entry
     * "uploads/v/clip.mp4" is stored as "clip.mp4".
     */
    ArrayList<HashMap<String, String>> listPublic = new ArrayList<>();
    /**
     * While true, each finished getList sets a new adapter on the grid.
     */
    boolean flag = true;
    /**
     * Row currently being acted on; getView and each click handler overwrite it, and upload reads
     * it on its background thread.
     */
    HashMap<String, Object> resultp = new HashMap<>();
    String user_id;
    /**
     * Stored upload records (file name plus status) from MySQLiteHelper.
     */
    ArrayList<Data> bdList;
    /**
     * Value of the server's "error" field; "0" is the success code that FetchVideo checks for.
     */
    String Status;
    /**
     * The server's "msg" text from the latest upload reply, shown in a toast.
     */
    String Msg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // It must be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.myvideo);
        this.context = this;
        StartAppAdUtils.init(this);
        this.startApp = new StartAppAdUtils(this);
        this.b = getIntent().getExtras();
        // The id comes from the "userId" extra; without extras user_id stays null and the activity
        // works on local files only.
        if (this.b != null) {
            this.user_id = this.b.getString("userId");
        }
        this.jp = new JSONParser();
        this.gv = findViewById(R.id.gridView1);
        MySQLiteHelper db = new MySQLiteHelper(this);
        // Snapshot of the stored upload records, read here and again after each upload records one.
        // upload searches it by file name.
        this.bdList = db.getAllData();
        this.PATH = Environment.getExternalStorageDirectory().getPath() + File.separator + getResources().getString(R.string.videoFolder);
        this.dir = new File(this.PATH);
        // Creates the folder when absent, so a first run lists an empty folder rather than a
        // missing one.
        this.dir.mkdirs();
        // With a user id, FetchVideo asks the server for the user's list and then loads the grid.
        if (this.user_id != null) {
            new FetchVideo().execute();
            return;
        }
        // Without a user id the grid is loaded only when the folder lists at least one file; a
        // null or empty listing ends in the toast below.
        this.lapseVids = this.dir.list();
        if (this.lapseVids != null && this.lapseVids.length > 0) {
            // Cleared first because getList appends to list.
            this.list.clear();
            new getList().execute();
            return;
        }
        Toast.makeText(this, "No Timelapse found..", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onStart() {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
        // Sends a screen-view hit by hand: "&t" is the hit type and "&cd" the screen name in
        // Google Analytics parameters.
        Tracker tracker = GoogleAnalytics.getInstance(this).getTracker(getString(R.string.analytic_id));
        HashMap<String, String> map = new HashMap<>();
        map.put("&t", "appview");
        map.put("&cd", "MyLapse");
        tracker.send(map);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Any configuration change pins the screen to portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    /**
     * Grid adapter over a fixed list of row maps; each row shows its thumbnail and wires delete,
     * share, upload and play to that row's file.
     */
    public class ListViewAdapter extends BaseAdapter {
        Context context;
        ArrayList<HashMap<String, Object>> data;
        LayoutInflater inflater;

        public ListViewAdapter(Context context, ArrayList<HashMap<String, Object>> data) {
            this.context = context;
            this.data = data;
        }

        @Override
        public int getCount() {
            return this.data.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View itemView = this.inflater.inflate(R.layout.raw, parent, false);
            ImageView logo = itemView.findViewById(R.id.MediaPreview);
            ImageView delete = itemView.findViewById(R.id.delete);
            ImageView share = itemView.findViewById(R.id.share);
            ImageView upload = itemView.findViewById(R.id.upload);
            // Delete asks for confirmation first; only the positive button touches the file.
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(MyLapse.this);
                    alertDialog.setMessage("Are you sure you want to delete?");
                    alertDialog.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Re-reads its own row, since drawing other rows has overwritten
                            // resultp in the meantime.
                            MyLapse.this.resultp = ListViewAdapter.this.data.get(position);
                            File file = new File(MyLapse.this.resultp.get("name").toString());
                            // Whatever delete returns, the folder is listed again below, so the
                            // grid shows what is actually left on disk.
                            file.delete();
                            MyLapse.this.PATH = Environment.getExternalStorageDirectory().getPath() + File.separator + MyLapse.this.getResources().getString(R.string.videoFolder);
                            File dir = new File(MyLapse.this.PATH);
                            dir.mkdirs();
                            // Unlike the startup path, the reload runs even when the folder is now
                            // empty; getList then yields zero rows and the grid gets an empty
                            // adapter.
                            MyLapse.this.lapseVids = dir.list();
                            MyLapse.this.list.clear();
                            new getList().execute();
                        }
                    });
                    alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    alertDialog.show();
                }
            });
            share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MyLapse.this.resultp = ListViewAdapter.this.data.get(position);
                    File file = new File(MyLapse.this.resultp.get("name").toString());
                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("video/*");
                    sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                    MyLapse.this.startActivity(Intent.createChooser(sharingIntent, "Share video using"));
                }
            });
            upload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Marks this row for the upload task, which reads its "name" and "img" entries
                    // in the background.
                    MyLapse.this.resultp = ListViewAdapter.this.data.get(position);
                    new upload().execute();
                }
            });
            // Upload sends user_id, so it is offered only when a user id came.
            upload.setVisibility(MyLapse.this.user_id != null ? View.VISIBLE : View.GONE);
            // Points resultp at the row being drawn, only to fetch its thumbnail; a null thumbnail
            // leaves the image empty.
            MyLapse.this.resultp = this.data.get(position);
            logo.setImageBitmap((Bitmap) MyLapse.this.resultp.get("img"));
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    MyLapse.this.resultp = ListViewAdapter.this.data.get(position);
                    File file = new File(MyLapse.this.resultp.get("name").toString());
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(file), "video/*");
                    ListViewAdapter.this.context.startActivity(intent);
                }
            });
            return itemView;
        }
    }

    /**
     * Builds list from lapseVids on a worker thread, then installs an adapter on the UI thread;
     * callers clear list and refresh lapseVids before starting it.
     */
    class getList extends AsyncTask<Void, Void, Void> {
        getList() {
        }

        @Override
        protected void onPreExecute() {
            MyLapse.pd = new ProgressDialog(MyLapse.this);
            MyLapse.pd.setTitle(MyLapse.this.getResources().getString(R.string.app_name));
            MyLapse.pd.setMessage("loading...");
            MyLapse.pd.show();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Walks the names from last to first, so a listing [a, b, c] becomes rows c, b, a;
            // dir.list() itself promises no particular order.
            int i = MyLapse.this.lapseVids.length - 1;
            while (i >= 0) {
                HashMap<String, Object> mapObj = new HashMap<>();
                Log.e("video", MyLapse.this.lapseVids[i]);
                // MICRO_KIND is the smallest thumbnail size.
                Bitmap b = ThumbnailUtils.createVideoThumbnail(MyLapse.this.PATH + File.separator + MyLapse.this.lapseVids[i], MediaStore.Video.Thumbnails.MICRO_KIND);
                // The row keeps the full path, PATH + "/" + "clip.mp4" for example, so click
                // handlers need no further joining.
                mapObj.put("name", MyLapse.this.PATH + File.separator + MyLapse.this.lapseVids[i]);
                mapObj.put("img", b);
                MyLapse.this.list.add(mapObj);
                i--;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            MyLapse.pd.dismiss();
            // The adapter gets its own copy, so a later clear and background reload of list leave
            // the rows that the grid shows untouched until the next adapter is set.
            ListViewAdapter adapter = new ListViewAdapter(MyLapse.this, new ArrayList<>(MyLapse.this.list));
            if (MyLapse.this.flag) {
                MyLapse.this.gv.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Asks the server for this user's uploaded videos, keeps their bare file names in listPublic,
     * then reloads the local grid; the reload happens whatever the server answered.
     */
    public class FetchVideo extends AsyncTask<Void, Void, Void> {
        public FetchVideo() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            MyLapse.pd = new ProgressDialog(MyLapse.this);
            MyLapse.pd.setTitle(MyLapse.this.getResources().getString(R.string.app_name));
            MyLapse.pd.setMessage("loading...");
            MyLapse.pd.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The request body is the single form field userId, posted to MobyiUtils.MY_LIST.
            MyLapse.this.pair = new ArrayList<>();
            MyLapse.this.pair.add(new BasicNameValuePair("userId", MyLapse.this.user_id));
            JSONObject jobj = MyLapse.this.jp.makeHttpRequest(MobyiUtils.MY_LIST, "POST", MyLapse.this.pair);
            try {
                MyLapse.this.Status = jobj.getString("error");
                // Only "error" equal to "0", compared case-insensitively, means "msg" holds the
                // array of videos; any other value leaves listPublic unchanged.
                if (MyLapse.this.Status.equalsIgnoreCase("0")) {
                    JSONArray ja = jobj.getJSONArray("msg");
                    for (int i = 0; i < ja.length(); i++) {
                        HashMap<String, String> hm = new HashMap<>();
                        JSONObject myObj = ja.getJSONObject(i);
                        // Keeps only the last path segment: "a/b/clip.mp4" gives "clip.mp4", and a
                        // value without "/" is kept whole.
                        String[] arr = myObj.getString(MyLapse.VideoFile).split("/");
                        String lastWord = arr[arr.length - 1];
                        hm.put(MyLapse.VideoFile, lastWord);
                        MyLapse.this.listPublic.add(hm);
                    }
                }
            } catch (JSONException e) {
                // On malformed JSON the dialog is closed here and the task still goes on to
                // onPostExecute.
                e.printStackTrace();
                if (MyLapse.pd != null && MyLapse.pd.isShowing()) {
                    MyLapse.pd.dismiss();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            MyLapse.pd.dismiss();
            // Lists the folder again, since files may have changed after onCreate; the grid shows
            // local files only, whether or not the server knows them.
            MyLapse.this.lapseVids = MyLapse.this.dir.list();
            if (MyLapse.this.lapseVids != null && MyLapse.this.lapseVids.length > 0) {
                MyLapse.this.list.clear();
                new getList().execute();
            } else {
                Toast.makeText(MyLapse.this, "No Timelapse found..", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Uploads the row in resultp: saves its thumbnail as a JPEG, posts thumbnail, video, user id
     * and duration as multipart form data to MobyiUtils.UPLOAD_VIDEO, records the upload in SQLite
     * and keeps the server's reply in Status and Msg.
     */
    class upload extends AsyncTask<Void, Void, Void> {
        upload() {
        }

        @Override
        protected void onPreExecute() {
            // A reply from an earlier upload must not be shown for this one.
            MyLapse.this.Msg = null;
            MyLapse.pd = new ProgressDialog(MyLapse.this);
            if (MyLapse.pd != null) {
                MyLapse.pd.setMessage("wait...");
                MyLapse.pd.show();
            }
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            BufferedReader reader;
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost postRequest = new HttpPost(MobyiUtils.UPLOAD_VIDEO);
            MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
            try {
                // The thumbnail is written to test.jpg at the external storage root on each
                // upload, replacing the previous upload's copy.
                Bitmap b = (Bitmap) MyLapse.this.resultp.get("img");
                String root = Environment.getExternalStorageDirectory().toString();
                File myDir = new File(root + "/");
                myDir.mkdirs();
                String fname = "test.jpg";
                File file = new File(myDir, fname);
                Log.i("", "" + file);
                if (file.exists()) {
                    file.delete();
                }
                try {
                    FileOutputStream out = new FileOutputStream(file);
                    // JPEG at quality 90 out of 100.
                    b.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    out.flush();
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Form fields: userId, imageFile (the JPEG just written), videoFile (the row's
                // full path) and videoDuration.
                reqEntity.addPart("userId", new StringBody(MyLapse.this.user_id));
                reqEntity.addPart("imageFile", new FileBody(new File(root + File.separator + "test.jpg")));
                reqEntity.addPart("videoFile", new FileBody(new File(MyLapse.this.resultp.get("name").toString())));
                String path = MyLapse.this.resultp.get("name").toString();
                MediaPlayer mp = MediaPlayer.create(MyLapse.this.context, Uri.fromFile(new File(path)));
                // Duration in milliseconds, sent as text: a 12.5 s clip sends "12500".
                // create gives null for a file that the device can't play; its duration is then sent
                // as 0.
                int duration = 0;
                if (mp != null) {
                    duration = mp.getDuration();
                    // Released at once, since the player is opened only to read the duration.
                    mp.release();
                }
                reqEntity.addPart("videoDuration", new StringBody("" + duration));
                MySQLiteHelper db = new MySQLiteHelper(MyLapse.this.context);
                // The record key is the bare file name: "/x/y/clip.mp4" gives "clip.mp4".
                String[] split = path.split("/");
                String name = split[split.length - 1];
                // Local flag, separate from the field flag: true once a stored record with this
                // name is found.
                boolean flag = false;
                // Status trace: no record gives "1" (added); a record with "1" gives "0"; a record
                // with any other status gives "1". Repeated uploads of one file thus store 1, 0,
                // 1, 0 in turn.
                String status = "1";
                int i = 0;
                // Linear search of the bdList snapshot, stopping at the first record whose file
                // name matches.
                while (true) {
                    if (i >= MyLapse.this.bdList.size()) {
                        break;
                    } else if (!name.equals(MyLapse.this.bdList.get(i).getFilename())) {
                        i++;
                    } else {
                        flag = true;
                        if (MyLapse.this.bdList.get(i).getStatus().equals("1")) {
                            status = "0";
                        }
                        break;
                    }
                }
                // An existing name is updated and a new one added; either way the record is
                // written before the request is sent, so it does not depend on the server's reply.
                if (flag) {
                    db.updateData(new Data(name, status));
                } else {
                    db.addData(new Data(name, status));
                }
                // Refreshes the snapshot so the next upload's search sees this write.
                MyLapse.this.bdList = db.getAllData();
                Log.e("", "" + duration);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // Sent on this worker thread; execute blocks until the server answers or an I/O error
            // is thrown.
            postRequest.setEntity(reqEntity);
            HttpResponse response = null;
            try {
                response = httpClient.execute(postRequest);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // No reply (the network failed): onPostExecute reports it.
            if (response == null) {
                return null;
            }
            try {
                // The reply body is decoded as UTF-8 and read line by line.
                reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                reader = null;
            } catch (IllegalStateException e) {
                e.printStackTrace();
                reader = null;
            } catch (IOException e) {
                e.printStackTrace();
                reader = null;
            }
            StringBuilder s = new StringBuilder();
            try {
                while (true) {
                    String sResponse = reader.readLine();
                    if (sResponse == null) {
                        break;
                    }
                    // Lines are concatenated without separators; the reply is expected to be a
                    // single JSON object.
                    s.append(sResponse);
                }
                reader.close();
                String res = s.toString();
                Log.e("VIDEO RESPONSE", s.toString());
                // The reply must be an object with "error" and "msg" fields; a missing field
                // throws JSONException and Msg stays null.
                JSONObject obj = new JSONObject(res);
                MyLapse.this.Status = obj.getString("error");
                MyLapse.this.Msg = obj.getString("msg");
                MyLapse.pd.dismiss();
                return null;
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Only a parsed reply dismisses the dialog in doInBackground.
            if (MyLapse.pd != null && MyLapse.pd.isShowing()) {
                MyLapse.pd.dismiss();
            }
            // Msg stays null when no reply was parsed, and the toast then reads "null".
            Toast.makeText(MyLapse.this, "" + MyLapse.this.Msg, Toast.LENGTH_SHORT).show();
        }
    }
}
