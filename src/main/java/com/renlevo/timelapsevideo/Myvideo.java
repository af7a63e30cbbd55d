/*
 * Lists the time-lapse videos in the app's folder on external storage as a thumbnail grid where
 * each row can be played or deleted. onCreate and the delete handler list the folder, clear list
 * and start getList, which fills list off the UI thread with one map per file (full path under
 * "name", thumbnail under "img") and then sets a new ListViewAdapter over a copy. The progress
 * dialog pd is shared between getList and onPause, which closes and clears it when the activity
 * leaves the screen.
 */
package com.renlevo.timelapsevideo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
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

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class Myvideo extends Activity implements View.OnClickListener {
    ImageView Back;
    String PATH;
    String SCAN_PATH;
    GridView gv;
    /**
     * Bare file names from the latest dir.list(); getList joins each with PATH.
     */
    String[] lapseVids;
    ListView lv;
    ArrayList<String> pathlist = new ArrayList<>();
    ArrayList<Bitmap> bmplist = new ArrayList<>();
    /**
     * Rows built by getList; each map has "name" (full path) and "img" (thumbnail Bitmap, null
     * when none could be made).
     */
    ArrayList<HashMap<String, Object>> list = new ArrayList<>();
    /**
     * Set by getList and cleared by onPause; null means there is no dialog to close.
     */
    ProgressDialog pd = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.myvideo);
        this.gv = findViewById(R.id.gridView1);
        this.PATH = Environment.getExternalStorageDirectory().getPath() + File.separator + getResources().getString(R.string.videoFolder);
        File dir = new File(this.PATH);
        dir.mkdirs();
        this.lapseVids = dir.list();
        // A null listing (folder not readable as a directory) and an empty one both end in the
        // toast.
        if (this.lapseVids != null && this.lapseVids.length > 0) {
            this.list.clear();
            // executeOnExecutor exists only from Honeycomb, where plain execute runs tasks one at a
            // time. Before it, execute already uses a pool.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                new getList().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                return;
            } else {
                new getList().execute();
                return;
            }
        }
        Toast.makeText(this, "No Create Timelapse...", Toast.LENGTH_LONG).show();
    }

    class getList extends AsyncTask<Void, Void, Void> {
        getList() {
        }

        @Override
        protected void onPreExecute() {
            // Indeterminate dialog with no title; the reference is kept so onPostExecute and
            // onPause can close it.
            Myvideo.this.pd = ProgressDialog.show(Myvideo.this, "", "wait...", true);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Names are walked last to first: a listing [a, b, c] becomes rows c, b, a.
            int i = Myvideo.this.lapseVids.length - 1;
            while (i >= 0) {
                HashMap<String, Object> mapObj = new HashMap<>();
                Log.e("video", Myvideo.this.lapseVids[i]);
                // MINI_KIND is the larger of the two standard thumbnail sizes, bigger than the
                // MICRO_KIND that MyLapse uses.
                Bitmap b = ThumbnailUtils.createVideoThumbnail(Myvideo.this.PATH + File.separator + Myvideo.this.lapseVids[i], MediaStore.Video.Thumbnails.MINI_KIND);
                Log.e("Thumb", "" + b);
                mapObj.put("name", Myvideo.this.PATH + File.separator + Myvideo.this.lapseVids[i]);
                mapObj.put("img", b);
                Myvideo.this.list.add(mapObj);
                i--;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // pd may already be null or closed, because onPause dismisses and clears it if the
            // activity left the screen while loading.
            if (Myvideo.this.pd != null && Myvideo.this.pd.isShowing()) {
                Myvideo.this.pd.dismiss();
            }
            // The adapter gets its own copy, so a later clear and background reload of list leave
            // the rows that the grid shows untouched until the next adapter is set.
            ListViewAdapter adapter = new ListViewAdapter(Myvideo.this, new ArrayList<>(Myvideo.this.list));
            Myvideo.this.gv.setAdapter(adapter);
            super.onPostExecute(result);
        }
    }

    @Override
    public void onClick(View view) {
    }

    /**
     * Grid adapter over a fixed row list; it keeps its own resultp for the row being drawn or
     * acted on, where MyLapse keeps that on the activity.
     */
    public class ListViewAdapter extends BaseAdapter {
        Context context;
        ArrayList<HashMap<String, Object>> data;
        LayoutInflater inflater;
        HashMap<String, Object> resultp = new HashMap<>();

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
            // Delete shows a confirm dialog; only the Delete button removes the file.
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(Myvideo.this);
                    alertDialog.setMessage("Are you sure you want to delete?");
                    alertDialog.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Re-reads its own row, since drawing other rows has overwritten
                            // resultp in the meantime.
                            ListViewAdapter.this.resultp = ListViewAdapter.this.data.get(position);
                            File file = new File(ListViewAdapter.this.resultp.get("name").toString());
                            file.delete();
                            // The folder path is rebuilt and created again before listing, as in
                            // onCreate.
                            Myvideo.this.PATH = Environment.getExternalStorageDirectory().getPath() + File.separator + Myvideo.this.getResources().getString(R.string.videoFolder);
                            File dir = new File(Myvideo.this.PATH);
                            dir.mkdirs();
                            Myvideo.this.lapseVids = dir.list();
                            // Reloads only if files remain. Otherwise the grid is emptied and the
                            // toast is shown.
                            if (Myvideo.this.lapseVids != null && Myvideo.this.lapseVids.length > 0) {
                                Myvideo.this.list.clear();
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                    new getList().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    return;
                                } else {
                                    new getList().execute();
                                    return;
                                }
                            }
                            Myvideo.this.gv.setAdapter(null);
                            Toast.makeText(Myvideo.this, "No Create Timelapse...", Toast.LENGTH_LONG).show();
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
            // Points resultp at the row being drawn, to fetch its thumbnail.
            this.resultp = this.data.get(position);
            logo.setImageBitmap((Bitmap) this.resultp.get("img"));
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    ListViewAdapter.this.resultp = ListViewAdapter.this.data.get(position);
                    File file = new File(ListViewAdapter.this.resultp.get("name").toString());
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(file), "video/*");
                    ListViewAdapter.this.context.startActivity(intent);
                }
            });
            return itemView;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes a dialog still showing from a running getList so it does not outlive the visible
        // activity; setting pd to null then tells getList's onPostExecute there is nothing to
        // close.
        if (this.pd != null && this.pd.isShowing()) {
            this.pd.dismiss();
        }
        this.pd = null;
    }
}
