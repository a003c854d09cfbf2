/*
 * Lists stored issues from the ExistingIssues database through a cursor and shows an empty view
 * when there are none. Tapping a row clears that issue's status flag and opens ViewIssue with its
 * URL and topic. A long press offers deletion behind a confirmation dialog, then requeries the
 * cursor so the list refreshes. A changed status is drawn bold and larger, and a thumbnail is
 * loaded from the app's files directory.
 */
package com.torlafen.gorequest;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class TrackIssues extends AppCompatActivity {
  /**
   * The cursor over all issues; startManagingCursor ties its lifecycle to the activity, and
   * processDelete requeries it.
   */
  Cursor model=null;
  IssueAdapter adapter=null;
  ExistingIssues helper=null;
  /**
   * Id of the single context-menu item, checked in onContextItemSelected.
   */
  private static final int DELETE_ID=Menu.FIRST+1;


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.existing_issue);

    GORequestApp ad = (GORequestApp)this.getApplication();

    this.setTitle("Track Issues");

    // Set up the action bar.
    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    ActionBar actionBar = getSupportActionBar();
    actionBar.setDisplayHomeAsUpEnabled(true);

    helper=new ExistingIssues(this);

    ListView list=findViewById(android.R.id.list);

    model=helper.getAll();
    startManagingCursor(model);
    adapter=new IssueAdapter(model);
    list.setAdapter(adapter);
    list.setOnItemClickListener(onListClick);

    registerForContextMenu(list);
  }

  @Override
  public void onContentChanged() {
      super.onContentChanged();

      // setContentView triggers this callback, so the empty view is attached before onCreate fills
      // the list.
      View empty=findViewById(R.id.empty);
      ListView list=findViewById(android.R.id.list);

      list.setEmptyView(empty);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    helper.close();
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v,
      ContextMenu.ContextMenuInfo menuInfo) {
    menu.add(Menu.NONE, DELETE_ID, Menu.NONE, "Delete Issue").setAlphabeticShortcut('d');
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
      if (item.getItemId() == DELETE_ID) {
          // With a CursorAdapter, info.id is the row's _id column, so the database row is deleted,
          // not the list position.
          AdapterView.AdapterContextMenuInfo info=(AdapterView.AdapterContextMenuInfo)item.getMenuInfo(); delete(info.id);

          return(true);
      }

      return(super.onContextItemSelected(item));
  }

  private void delete(final long rowId) {
      // Ids of zero or below open no dialog.
      if (rowId > 0) {
          new AlertDialog.Builder(this)
                  .setTitle("Delete item?")
                  .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int whichButton) {
                          processDelete(rowId);
                      }
                  })
                  .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int whichButton) {
                          // Do nothing.
                      }
                  }).show();
      }
  }

  private void processDelete(long rowId) {
    helper.delete(rowId);
    // Requerying makes the adapter redraw without the deleted row.
    model.requery();
  }


  private AdapterView.OnItemClickListener onListClick=new AdapterView.OnItemClickListener() {
    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {
      // The cursor must be on the tapped row before the helper reads its columns.
      model.moveToPosition(position);
      String url=helper.getURL(model);
      String topic = helper.getTopic(model);
      long rowid = helper.getId(model);
      // Clearing the flag means the row no longer shows as changed once the cursor is read again.
      helper.clearStatus(rowid);
   // Issue a ViewIssue for details.
      Intent i = new Intent(TrackIssues.this, ViewIssue.class);
      i.putExtra("URL",url);
      i.putExtra("topic",topic);
      startActivity(i);
    }
  };


  static class IssueHolder {
    private TextView displayId=null;
    private TextView topic=null;
    private TextView location=null;
    private TextView issueDate=null;
    private TextView status=null;
    private ImageView thumbnail=null;
    private View row=null;
    /**
     * Static, so it is shared by all holders: the first bound row records the status size in
     * pixels as the base. With a base of 42 px, a changed status is drawn at 46 px.
     */
    private static float normalTextSize=0;

    IssueHolder(View row) {
      this.row=row;

      displayId=row.findViewById(R.id.rowId);
      topic=row.findViewById(R.id.rowTopic);
      location=row.findViewById(R.id.rowLocation);
      issueDate=row.findViewById(R.id.rowIssueDate);
      status=row.findViewById(R.id.rowStatus);
      thumbnail=row.findViewById(R.id.icon);
    }

    void populateFrom(Cursor c, ExistingIssues helper) {
      displayId.setText("Issue "+helper.getDisplayId(c)+":");
      topic.setText(helper.getTopic(c));
      location.setText(helper.getLocation(c));
      issueDate.setText(helper.getIssueDate(c));
      status.setText(helper.getStatus(c));
      // Zero means not yet measured. It is captured before any resizing, so the enlarged size is
      // never taken as the base.
      if (normalTextSize==0) {
        normalTextSize=status.getTextSize();
      }
      // Both branches set the typeface and size because a recycled row may still carry the bold
      // style of another issue.
      if (helper.getStatusChanged(c)==1) {
        status.setTypeface(Typeface.DEFAULT_BOLD);
        // Sizes are given in pixels, based on the original text size
        status.setTextSize(TypedValue.COMPLEX_UNIT_PX,normalTextSize+4);
      } else {
        status.setTypeface(Typeface.DEFAULT);
        status.setTextSize(TypedValue.COMPLEX_UNIT_PX,normalTextSize);
      }

      String thumbnailLocation = helper.getThumbnailLocation(c);
      // An empty thumbnail location clears the image a recycled row may still show.
      thumbnail.setImageDrawable(null);
      // The image path is the files directory plus "/" plus the stored location. If the file
      // cannot be decoded, createFromPath gives null and no image is shown.
      if(thumbnailLocation.length()>0){
        Context context = row.getContext();
        String imagePath = context.getFilesDir().getAbsolutePath()+"/"+thumbnailLocation;
        Drawable thumbDrawable = Drawable.createFromPath(imagePath);
        thumbnail.setImageDrawable(thumbDrawable);
      }
    }
  }

  /**
   * newView builds each row and its holder once; bindView refills recycled rows through that
   * holder.
   */
  class IssueAdapter extends CursorAdapter {

    IssueAdapter(Cursor c) {
      super(TrackIssues.this,c);
    }

    @Override
    public void bindView(View row, Context context, Cursor cursor){
      // The holder was stored as the tag in newView, so a recycled row skips the findViewById
      // lookups.
      IssueHolder holder=(IssueHolder) row.getTag();
      holder.populateFrom(cursor, helper);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent){
      LayoutInflater inflater=getLayoutInflater();
      View row=inflater.inflate(R.layout.existing_issue_row, parent, false);
      IssueHolder holder=new IssueHolder(row);

      row.setTag(holder);

      return(row);
    }
  }

}
