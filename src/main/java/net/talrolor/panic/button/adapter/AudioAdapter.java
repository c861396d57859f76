/*
 * Lists recorded audio file names in a RecyclerView, where each row can play or delete its file.
 * Each name is resolved against a "BullHorn" folder on external storage and turned into a
 * FileProvider content URI. Play hands that URI to any app that views audio. Delete first asks for
 * confirmation, then removes the file through the ContentResolver and asks the hosting
 * AudioActivity to rebuild the list. Both click handlers write the shared path field before using
 * it.
 */
package net.talrolor.panic.button.adapter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import net.talrolor.panic.button.R;
import net.talrolor.panic.button.activities.AudioActivity;

/**
 * Adapter class for showing audio list
 */

public class AudioAdapter extends
        RecyclerView.Adapter<AudioAdapter.MyViewHolder> {

    private String TAG = "AudioAdapter";
    /**
     * Holds bare file names, not full paths; the folder is prefixed when a row is clicked.
     */
    public List<String> audioList;
    private Context context;
    /**
     * Overwritten by every play or delete click, so it holds the path of the most recently clicked
     * row.
     */
    private String path;

    public AudioAdapter(Context mContext, List<String> audio) {
        this.context = mContext;
        this.audioList = audio;
    }

    /**
     * Only swaps the list reference; the rows shown change the next time the RecyclerView binds or
     * counts items.
     */
    public void setAudioList(List<String> audioList) {
        this.audioList = audioList;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_audio_list, parent, false);
        return new MyViewHolder(view);
    }


    /**
     * Set data to list
     *
     */
    @Override
    public void onBindViewHolder(final MyViewHolder holder, @SuppressLint("RecyclerView") final int position) {


       // The row shows the file name as it is stored in the list.
       holder.tvAudio.setText(audioList.get(position));

       // The position is captured when the row is bound, so the click uses the list entry at that
       // index when the click happens.
       holder.cardViewPlay.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {

               // For a name "a.mp3" this gives "<external storage>/BullHorn/a.mp3".
               path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/BullHorn/" + audioList.get(position);
               Uri mUri = Uri.parse(path);

               Intent intent = new Intent();
               intent.setAction(Intent.ACTION_VIEW);

               File audioFile = new File(String.valueOf(mUri));
               // The authority is the app package name plus ".provider", which has to match the
               // FileProvider the app declares, or getUriForFile throws.
               Uri contentUri = FileProvider.getUriForFile(
                       context, context.getApplicationContext().getPackageName() + ".provider",
                       audioFile);

               intent.setDataAndType(contentUri, "audio/*");
               // The receiving player gets read access only to this one URI, through this flag.
               intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
               context.startActivity(intent);
           }
       });

       holder.cardViewDelete.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {

               final ContentResolver contentResolver = context.getContentResolver();

               path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/BullHorn/" + audioList.get(position);
               Uri mUri = Uri.parse(path);
               final File audioFile = new File(String.valueOf(mUri));
              // The URI is built before the dialog opens, so the Yes handler reuses it instead of
              // resolving the file again.
              final Uri contentUri = FileProvider.getUriForFile(
                       context, context.getApplicationContext().getPackageName() + ".provider",
                       audioFile);

               final AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

               alertDialog.setMessage("Do you really want to delete audio?");
               // The dialog cannot be dismissed by tapping outside, so the user has to choose Yes
               // or Cancel.
               alertDialog.setCancelable(false);
               alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int which) {
                       if (audioFile.exists()) {
                           // The selection matches the "_data" column against the field path,
                           // which is read when Yes is pressed.
                           contentResolver.delete(contentUri, "_data=?", new String[]{path});
                       }
                       ((AudioActivity)context).updateAudioAdapter();
                       dialog.dismiss();
                   }
               });

               alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int which) {

                       dialog.dismiss();
                   }
               });


// Showing Alert Message
               alertDialog.create().show();
           }
       });


    }

    @Override
    public int getItemCount() {
        return audioList.size();
    }

    /**
     * Caches the file-name text and the play and delete cards from the item_audio_list layout, so
     * binding does not look them up again.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder{
        CardView cardViewPlay;
        CardView cardViewDelete;
        TextView tvAudio;
        public MyViewHolder(View view) {
            super(view);
            cardViewPlay = view.findViewById(R.id.cv_play);
            cardViewDelete = view.findViewById(R.id.cv_delete);
            tvAudio = view.findViewById(R.id.tv_audio);
        }
    }
}
